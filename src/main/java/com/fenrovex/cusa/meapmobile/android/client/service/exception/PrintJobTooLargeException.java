package com.fenrovex.cusa.meapmobile.android.client.service.exception;

/**
 * Used to indicate that user wants to upload a print job that is greater than max print size allowed.
 */
public class PrintJobTooLargeException extends Exception {
}
