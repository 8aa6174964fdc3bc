package com.fenrovex.cusa.meapmobile.android.client.service.exception;

/**
 * Used to indicate that a session has expired.
 */
public class SessionExpiredException extends Exception {
}
