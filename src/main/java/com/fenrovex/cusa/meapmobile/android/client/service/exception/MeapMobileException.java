package com.fenrovex.cusa.meapmobile.android.client.service.exception;

/**
 * A generic wrapper over checked exceptions or error messages.
 */
public class MeapMobileException extends Exception {

    /**
     * The exception is kept as the cause. With no message given, the message becomes e.toString().
     */
    public MeapMobileException(Exception e) {
        super(e);
    }

    public MeapMobileException(String s) {
        super(s);
    }
}
