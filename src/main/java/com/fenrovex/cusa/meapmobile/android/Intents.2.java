package com.fenrovex.cusa.meapmobile.android;

/**
 * This class contains intent extras values used throughout the application
 */
public class Intents {

    /*
     * Used to indicate that a device has been selected and
     * provide the ID of the device that was selected.
     */
    public static final String DEVICE_SELECTED_ID_EXTRA = "DEVICE_SELECTED_ID_EXTRA";

    /*
     * Used to return a boolean that indicates that a device was selected
     */
    public static final String DEVICE_SELECTED_RETURN_BOOLEAN_EXTRA = "DEVICE_SELECTED_RETURN_BOOLEAN_EXTRA";

    /*
     * Used to specify the EXTRA used to filter the device list based on whether or not a device supports canon printing
     */
    public static final String FILTER_PRINT_SUPPORT_EXTRA = "FILTER_PRINT_SUPPORT_EXTRA";

    /*
     * Used to specify the EXTRA used to filter the device list based on whether or not a device supports canon scanning
     */
    public static final String FILTER_SCAN_SUPPORT_EXTRA = "FILTER_SCAN_SUPPORT_EXTRA";

    /*
     * Used to indicate a request to select a device.
     */
    public static final int REQUEST_SELECT_DEVICE = 0;

    /*
     * Used to specify the ID associated with a device status request
     */
    public static final String DEVICE_STATUS_REQUEST_ID_EXTRA = "DEVICE_STATUS_REQUEST_ID_EXTRA";

    /*
     * Device status updated broadcast intents
     * and extras specifying ID associated with
     * request.
     */
    public static final String DEVICE_STATUS_UPDATED = "com.fenrovex.cusa.meapmobile.android.DEVICE_STATUS_UPDATED";
    /**
     * DEVICE_DETAILS_ID_EXTRA below holds this same key string, so a value put under either
     * constant is read by the other; DeviceDetailsActivity reads the device ID under this name.
     */
    public static final String DEVICE_STATUS_UPDATED_ID_EXTRA = "DEVICE_STATUS_UPDATED_ID_EXTRA";

    /**
     * Used to specify the ID of the device selected in the device details screen
     */
    public static final String DEVICE_DETAILS_ID_EXTRA         = "DEVICE_STATUS_UPDATED_ID_EXTRA";
    /**
     * Key for the flag that tells the caller the device was chosen on the device details screen.
     */
    public static final String DEVICE_DETAILS_USE_CLICKED_EXTRA = "DEVICE_DETAILS_USE_CLICKED_EXTRA";

    /*
     * Job trouble values
     */
    public static final String JOB_TROUBLE = "JOB_TROUBLE";
    public static final String JOB_TROUBLE_ID_EXTRA = "JOB_TROUBLE_ID_EXTRA";

    /*
     * Print broadcast intent constants
     */
    public static final String PRINT_REQUEST_ID_EXTRA = "PRINT_REQUEST_ID_EXTRA";
    public static final String PRINT_REQUEST_CANCEL_EXTRA = "PRINT_REQUEST_CANCEL_EXTRA";
    public static final String RELEASE_PRINT_REQUEST_ID_EXTRA  = "RELEASE_PRINT_REQUEST_ID_EXTRA";
    public static final String PRINT_JOB_LIST_ID_EXTRA = "PRINT_JOB_LIST_ID_EXTRA";
    /**
     * Broadcast actions carry the application ID as a prefix, while extra keys are plain names
     * that only need to match between sender and receiver.
     */
    public static final String PRINT_JOB_STATUS_UPDATED = "com.fenrovex.cusa.meapmobile.android.PRINT_JOB_STATUS_UPDATED";
    public static final String PRINT_JOB_STATUS_UPDATED_ID_EXTRA = "PRINT_JOB_STATUS_UPDATED_ID_EXTRA";

    /*
     * Scan broadcast intent constants
     */
    public static final String SCAN_REQUEST_ID_EXTRA = "SCAN_REQUEST_ID_EXTRA";
    public static final String SCAN_LIST_ID_EXTRA = "SCAN_LIST_ID_EXTRA";
    public static final String SCAN_REQUEST_CANCEL_EXTRA = "SCAN_REQUEST_CANCEL_EXTRA";

    /*
     * Broadcasts for wifi network status changes
     */
    public static final String WIFI_NETWORK_READY = "com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_READY";
    /**
     * The three network outcomes are separate actions, so a receiver listens for each one it
     * handles.
     */
    public static final String WIFI_NETWORK_FAILED = "com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_FAILED";
    public static final String WIFI_NETWORK_CANCELLED = "com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_CANCELLED";

    /**
     * Used to specify actions associated with scan jobs
     */
    public static final String SCAN_JOB_STATUS_UPDATED = "com.fenrovex.cusa.meapmobile.android.SCAN_JOB_STATUS_UPDATED";
    public static final String SCAN_JOB_STATUS_UPDATED_ID_EXTRA = "SCAN_JOB_STATUS_UPDATED_ID_EXTRA";
    public static final String SCAN_EXTRA = "SCAN_EXTRA";

    /**
     * key constants for passing data between activities via intents.
     */
    public static final String EXTRA_AUTH_TOKEN = "extra_auth_token";
    /**
     * These keys are lower case, unlike the extras above; intents match on the exact string, so
     * keep the values as they are.
     */
    public static final String EXTRA_SESSION_PASSWORD = "extra_session_password";
    public static final String EXTRA_DOWNLOAD_ID = "extra_download_id";
    public static final String EXTRA_SELECT_PRINT_TAB = "extra_select_print_tab";
    public static final String EXTRA_NO_PREVIEW = "extra_no_preview";
    public static final String SECURITY_AUTH_TOKEN_EXTRA = "SECURITY_AUTH_TOKEN_EXTRA";
    public static final String CANCEL_DOWNLOAD_EXTRA = "cancel_download_extra";

    /**
     * Notification IDs
     */
    public static final int PRINTING_ONGOING_NOTIFICATION           = 1;
    /**
     * Notification IDs must stay distinct, because posting with an ID already in use replaces the
     * notification shown under it.
     */
    public static final int PRINT_ERROR_NOTIFICATION 		        = 2;
    public static final int SCANNING_ONGOING_NOTIFICATION           = 3;
    public static final int SCAN_ERROR_NOTIFICATION 		        = 4;

}
