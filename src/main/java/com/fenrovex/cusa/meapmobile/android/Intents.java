/*
 * Defines shared constant keys: integer notification ids, package-prefixed broadcast action
 * strings for print, scan, device status and Wi-Fi events, and short extra names that the sender
 * and the receiver of an intent must both use to put and read the same value. Every member is a
 * compile-time constant, so Java inlines the values into the classes that use them, and changing
 * one means rebuilding those users.
 */
package com.fenrovex.cusa.meapmobile.android;

/**
 * This class contains intent extras values used throughout the application
 */
public class Intents {
    /**
     * Each kind of ongoing or error notification has its own id, so it can be posted, updated or
     * cancelled on its own; posting again with an id already shown replaces that notification.
     */
    public static final int PRINTING_ONGOING_NOTIFICATION                   = 1;
    public static final int PRINT_ERROR_NOTIFICATION                        = 2;
    public static final int SCANNING_ONGOING_NOTIFICATION                   = 3;
    public static final int SCAN_ERROR_NOTIFICATION                         = 4;

    /**
     * The package prefix keeps this action string apart from actions sent by other apps, and the
     * paired ID extra names the value that identifies which print job changed.
     */
    public static final String PRINT_JOB_STATUS_UPDATED                     = "com.fenrovex.cusa.meapmobile.android.PRINT_JOB_STATUS_UPDATED";
    public static final String PRINT_JOB_STATUS_UPDATED_ID_EXTRA           = "PRINT_JOB_STATUS_UPDATED_ID_EXTRA";

    // scanning
    public static final String SCAN_REQUEST_CANCEL_EXTRA                    = "SCAN_REQUEST_CANCEL_EXTRA";
    /**
     * The scan request id is read under this exact key, so a sender that uses a different spelling
     * leaves the receiver with no value.
     */
    public static final String SCAN_REQUEST_ID_EXTRA                        = "SCAN_REQUEST_ID_EXTRA";
    public static final String SCAN_EXTRA                                   = "SCAN_EXTRA";
    public static final String EXTRA_DOWNLOAD_ID                            = "extra_download_id";
    public static final String EXTRA_NO_PREVIEW                             = "extra_no_preview";
    public static final String SCAN_LIST_ID_EXTRA                           = "SCAN_LIST_ID_EXTRA";
    /**
     * Scan counterpart of the print status broadcast, with its own ID extra naming the scan job
     * that changed.
     */
    public static final String SCAN_JOB_STATUS_UPDATED                      = "com.fenrovex.cusa.meapmobile.android.SCAN_JOB_STATUS_UPDATED";
    public static final String SCAN_JOB_STATUS_UPDATED_ID_EXTRA            = "SCAN_JOB_STATUS_UPDATED_ID_EXTRA";
    public static final String CANCEL_DOWNLOAD_EXTRA                       = "cancel_download_extra";

    /**
     * Lower-case keys such as this one are separate names from the upper-case ones, since extra
     * keys are matched as exact, case-sensitive strings.
     */
    public static final String EXTRA_AUTH_TOKEN                             = "extra_auth_token";
    public static final String EXTRA_SESSION_PASSWORD                       = "extra_session_password";

    /**
     * An int, unlike the string keys around it, so it can serve where an integer code is compared,
     * with the selected device returned under the following extras.
     */
    public static final int REQUEST_SELECT_DEVICE                           = 0;
    public static final String DEVICE_SELECTED_ID_EXTRA                    = "DEVICE_SELECTED_ID_EXTRA";
    public static final String DEVICE_SELECTED_RETURN_BOOLEAN_EXTRA         = "DEVICE_SELECTED_RETURN_BOOLEAN_EXTRA";

    /*
     * Used to specify the ID associated with a device status request
     */
    public static final String DEVICE_STATUS_REQUEST_ID_EXTRA = "DEVICE_STATUS_REQUEST_ID_EXTRA";

    /**
     * Device status updates use their own action string, so a receiver can register for them
     * without also getting print or scan job events.
     */
    public static final String DEVICE_STATUS_UPDATED                        = "com.fenrovex.cusa.meapmobile.android.DEVICE_STATUS_UPDATED";
    public static final String DEVICE_STATUS_UPDATED_ID_EXTRA = "DEVICE_STATUS_UPDATED_ID_EXTRA";
    public static final String DEVICE_DETAILS_ID_EXTRA                     = "DEVICE_STATUS_UPDATED_ID_EXTRA";
    public static final String DEVICE_DETAILS_USE_CLICKED_EXTRA            = "DEVICE_DETAILS_USE_CLICKED_EXTRA";

   // print request, cancel
    public static final String PRINT_REQUEST_ID_EXTRA                      = "PRINT_REQUEST_ID_EXTRA";
    /**
     * Cancellation is flagged under its own key, separate from the request id, so one intent can
     * carry both the id and the cancel flag.
     */
    public static final String PRINT_REQUEST_CANCEL_EXTRA                  = "PRINT_REQUEST_CANCEL_EXTRA";

    public static final String PRINT_JOB_LIST_ID_EXTRA                     = "PRINT_JOB_LIST_ID_EXTRA";
    public static final String RELEASE_PRINT_REQUEST_ID_EXTRA               = "RELEASE_PRINT_REQUEST_ID_EXTRA";
    public static final String SECURITY_AUTH_TOKEN_EXTRA                    = "SECURITY_AUTH_TOKEN_EXTRA";

    /**
     * The three Wi-Fi outcomes have separate actions, so a receiver can tell ready, failed and
     * cancelled apart by the action alone, without reading any extra.
     */
    public static final String WIFI_NETWORK_READY                           = "com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_READY";
    public static final String WIFI_NETWORK_FAILED                          = "com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_FAILED";
    public static final String WIFI_NETWORK_CANCELLED                       = "com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_CANCELLED";

    // device profile filters
    public static final String FILTER_PRINT_SUPPORT_EXTRA                  = "FILTER_PRINT_SUPPORT_EXTRA";
    /**
     * Print and scan support filters are separate keys, so a caller can set either one or both.
     */
    public static final String FILTER_SCAN_SUPPORT_EXTRA                   = "FILTER_SCAN_SUPPORT_EXTRA";

    /**
     * The trouble id and the trouble payload are read under separate keys.
     */
    public static final String JOB_TROUBLE_ID_EXTRA                        = "JOB_TROUBLE_ID_EXTRA";
    public static final String JOB_TROUBLE                                 = "JOB_TROUBLE";

    /**
     * Optional extra that asks the receiving screen to open on its print tab.
     */
    public static final String EXTRA_SELECT_PRINT_TAB                      = "extra_select_print_tab";
}
