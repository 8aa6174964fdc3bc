/*
 * Carries chosen scan settings as five String fields, each with a getter and setter that pass the
 * value through unchanged; a ScanJob refers to one of these.
 */
package com.fenrovex.cusa.meapmobile.android.client.scan;

public class ScanOptions {
    public String colorMode;
    public String mimeType;
    public String pageSize;
    public String plex;
    /**
     * Resolution is text, not a number, so no range is checked; every field stays null until set.
     */
    public String resolution;

    public String getColorMode() {
        return colorMode;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPageSize() {
        return pageSize;
    }

    public String getPlex() {
        return plex;
    }

    public String getResolution() {
        return resolution;
    }

    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public void setPlex(String plex) {
        this.plex = plex;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
}
