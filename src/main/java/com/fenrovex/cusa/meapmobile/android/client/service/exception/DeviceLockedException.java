package com.fenrovex.cusa.meapmobile.android.client.service.exception;

/**
 * Used to indicate that the device is locked.
 */
public class DeviceLockedException extends Exception {
}
