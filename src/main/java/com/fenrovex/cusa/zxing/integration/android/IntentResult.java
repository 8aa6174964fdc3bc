package com.fenrovex.cusa.zxing.integration.android;

/**
 * The text read by a scan, or null when nothing was scanned.
 */
public final class IntentResult {

    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
