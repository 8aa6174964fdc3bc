package com.fenrovex.cusa.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * Starts the barcode scanner for a result and reads the scan it returns. A plain scan comes back
 * with request code 49374 (0xC0DE), a scan started for pairing with 49375.
 */
public class IntentIntegrator {

    public static final int REQUEST_CODE = 0x0000c0de;
    public static final int PAIRING_REQUEST_CODE = REQUEST_CODE + 1;

    public static final Collection<String> QR_CODE_TYPES = Collections.singleton("QR_CODE");

    private static final String SCAN_ACTION = "com.fenrovex.cusa.zxing.client.android.SCAN";

    protected final Activity activity;

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    public final void initiateScan(Collection<String> desiredBarcodeFormats, boolean forPairing) {
        Intent intentScan = new Intent(SCAN_ACTION);
        intentScan.addCategory(Intent.CATEGORY_DEFAULT);
        intentScan.putExtra("SCAN_FORMATS", TextUtils.join(",", desiredBarcodeFormats));
        startActivityForResult(intentScan, forPairing ? PAIRING_REQUEST_CODE : REQUEST_CODE);
    }

    protected void startActivityForResult(Intent intent, int code) {
        activity.startActivityForResult(intent, code);
    }

    /**
     * Returns null for any other request code. A cancelled scan gives a result without contents.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE && requestCode != PAIRING_REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new IntentResult(intent.getStringExtra("SCAN_RESULT"));
        }
        return new IntentResult(null);
    }
}
