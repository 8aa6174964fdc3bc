package com.fenrovex.cusa.meapmobile.android.client.service.exception;

/**
 * Used to indicate that DB data for a device has gone stale.
 */
public class DeviceInfoStaleException extends Exception {
}
