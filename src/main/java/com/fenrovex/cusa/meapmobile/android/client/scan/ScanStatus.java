/*
 * Names eleven distinct scan job status values as lowercase String constants; text read from
 * elsewhere matches them only through equals, not ==.
 */
package com.fenrovex.cusa.meapmobile.android.client.scan;

public class ScanStatus {
    /**
     * The class holds only constants and has no methods, yet nothing prevents creating an
     * instance.
     */
    public static final String CREATED   = "created";
    public static final String SCANNING   = "scanning";
    public static final String ERROR_RECOVERABLE   = "error_recoverable";
    public static final String FAILED_TO_CREATE   = "failed_to_create";
    public static final String COMPLETED   = "completed";
    public static final String EXTRACTING   = "extracting";
    public static final String FAILED_TO_DOWNLOAD   = "failed_to_download";
    public static final String DOWNLOAD_COMPLETED   = "download_completed";
    public static final String DOWNLOAD_CANCELED   = "download_canceled";
    public static final String CANCELED   = "canceled";
    public static final String FAILED   = "failed";
}
