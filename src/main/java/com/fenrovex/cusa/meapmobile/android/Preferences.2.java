package com.fenrovex.cusa.meapmobile.android;

import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;

/**
 * This class contains preference constants
 * used throughout the application
 */
public class Preferences {

	/**
	 * This is the default time out for checking the
	 * canon job status.
	 */
	public static final long DEFAULT_JOB_CHECK_TIMEOUT = 5 * 60000; // DEFAULT TIMEOUT IS 5 MINUTES

	/**
	 * Builds a per-device preference key, e.g. ("DEFAULT_PAGE_SIZE", 7) gives
	 * "DEFAULT_PAGE_SIZE_7". Saved values are found by this exact text, so changing the format
	 * leaves existing settings unread.
	 */
	public static String getDevicePreferenceKey(String key, long deviceId) {
		return key + "_" + deviceId;
	}

	/**
	 * The device must not be null; only its ID goes into the key.
	 */
	public static String getDevicePreferenceKey(String key, CanonDevice device) {
		return getDevicePreferenceKey(key, device.getId());
	}

    /**
     * This is the id of the currently selected device
     */
    public static final String SELECTED_DEVICE_ID = "SELECTED_DEVICE_ID";

	public static final String APPLICATION_FIRST_RUN            = "APPLICATION_FIRST_RUN";

	public static final String CHECK_NETWORK_CONNECTION = "CHECK_NETWORK_CONNECTION";

	public static final String EULA_ACCEPTED = "EULA_ACCEPTED";

    /**
     * Stored under "JOB_TIMEOUT", not under the constant's name. The default above is 5 * 60000 =
     * 300000 ms.
     */
    public static final String JOB_CHECK_TIMEOUT = "JOB_TIMEOUT";

	public static final String DEFAULT_PRINT_PLEX  = "DEFAULT_PRINT_PLEX";
	public static final String DEFAULT_HOLE_PUNCH_MODE = "DEFAULT_HOLE_PUNCH_MODE";
	public static final String DEFAULT_STAPLE_MODE = "DEFAULT_STAPLE_MODE";
	public static final String DEFAULT_PAGE_SIZE = "DEFAULT_PAGE_SIZE";
    public static final String DEFAULT_PAGE_ORDERING = "DEFAULT_PAGE_ORDERING";
    public static final String DEFAULT_PRINT_COLOR_MODE = "DEFAULT_PRINT_COLOR_MODE";
	public static final String DEFAULT_NUMBER_COPIES = "DEFAULT_NUMBER_COPIES";

    public static final String DEFAULT_SCAN_PLEX  = "DEFAULT_SCAN_PLEX";
    public static final String DEFAULT_RESOLUTION  = "DEFAULT_RESOLUTION";
    public static final String DEFAULT_SCAN_FORMAT  = "DEFAULT_SCAN_FORMAT";
    public static final String DEFAULT_SCAN_COLOR_MODE  = "DEFAULT_SCAN_COLOR_MODE";

    /**
     * This preference is used to determine whether or not
     * analytics should be enabled or not.
     */
    public static final String ENABLE_ANALYTICS = "enable_analytics";

    public static final String WARN_FOR_HELD_PRINT_JOBS = "WARN_FOR_HELD_PRINT_JOBS";

}
