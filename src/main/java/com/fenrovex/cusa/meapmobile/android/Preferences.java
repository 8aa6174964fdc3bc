/*
 * Holds the key strings under which app settings and per-device defaults are stored, together with
 * one numeric default, the job check timeout. The two helper methods build a device-scoped key by
 * adding the device id to one of these names as a suffix, so each device keeps its own value under
 * its own key.
 */
package com.fenrovex.cusa.meapmobile.android;

import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;

/**
 * This class contains preference constants
 * used throughout the application
 */
public class Preferences {
    /**
     * 5 * 60 * 1000 = 300000 milliseconds, which is five minutes; the product is worked out in int
     * and fits easily before it is widened to long.
     */
    public static final long    DEFAULT_JOB_CHECK_TIMEOUT         = 5 * 60 * 1000;

    /**
     * Stored data is found by these string values, not by the Java names, so renaming a value
     * orphans anything already saved under the old one.
     */
    public static final String EULA_ACCEPTED                      = "EULA_ACCEPTED";
    public static final String APPLICATION_FIRST_RUN              = "APPLICATION_FIRST_RUN";
    public static final String CHECK_NETWORK_CONNECTION           = "CHECK_NETWORK_CONNECTION";
    /**
     * The stored key is "JOB_TIMEOUT", which differs from the constant's name, so searches for the
     * saved key must use the string.
     */
    public static final String JOB_CHECK_TIMEOUT                  = "JOB_TIMEOUT";
    public static final String SELECTED_DEVICE_ID                 = "SELECTED_DEVICE_ID";
    public static final String DEFAULT_PAGE_SIZE                  = "DEFAULT_PAGE_SIZE";
    public static final String DEFAULT_NUMBER_COPIES              = "DEFAULT_NUMBER_COPIES";
    public static final String DEFAULT_PAGE_ORDERING              = "DEFAULT_PAGE_ORDERING";
    public static final String DEFAULT_HOLE_PUNCH_MODE            = "DEFAULT_HOLE_PUNCH_MODE";
    public static final String DEFAULT_STAPLE_MODE                = "DEFAULT_STAPLE_MODE";
    public static final String DEFAULT_PRINT_COLOR_MODE           = "DEFAULT_PRINT_COLOR_MODE";
    public static final String DEFAULT_PRINT_PLEX                 = "DEFAULT_PRINT_PLEX";
    public static final String WARN_FOR_HELD_PRINT_JOBS           = "WARN_FOR_HELD_PRINT_JOBS";
    public static final String ENABLE_ANALYTICS                   = "enable_analytics";
    // device defaults
    public static final String DEFAULT_SCAN_COLOR_MODE            = "DEFAULT_SCAN_COLOR_MODE";
    public static final String DEFAULT_RESOLUTION                 = "DEFAULT_RESOLUTION";
    public static final String DEFAULT_SCAN_PLEX                  = "DEFAULT_SCAN_PLEX";
    public static final String DEFAULT_SCAN_FORMAT                = "DEFAULT_SCAN_FORMAT";

    /**
     * Builds a device-scoped key by joining the prefix and the id with an underscore, for example
     * prefix "DEFAULT_RESOLUTION" and id 42 give "DEFAULT_RESOLUTION_42".
     */
    public static String getDevicePreferenceKey(String prefix, long id) {
        return prefix + "_" + id;
    }

    /**
     * Uses the device's id as the suffix, so a null device throws a NullPointerException when
     * getId is called on it.
     */
    public static String getDevicePreferenceKey(String prefix, CanonDevice canonDevice) {
        return getDevicePreferenceKey(prefix, canonDevice.getId());
    }
}
