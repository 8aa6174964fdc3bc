package com.fenrovex.cusa.meapmobile.android.client.service.exception;

/**
 * Parameters passed to the scan / print request are not adequate for job submission.
 */
public class BadJobException extends Exception {

    /**
     * The message is fixed, and no constructor accepts a cause or custom text.
     */
    public BadJobException() {
        super("Print/Scan job has invalid parameters.");
    }
}
