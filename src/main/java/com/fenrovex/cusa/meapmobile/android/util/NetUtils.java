/*
 * Connects the phone to a named Wi-Fi network and reports the outcome through app-wide broadcasts:
 * ready, failed or cancelled. A prompt dialog leads to connectToWifi. That method first waits for
 * Wi-Fi to be switched on and then calls itself again. It asks for a missing password, adds a
 * saved configuration when none matches the SSID, and then runs WifiConnectTask. The task enables
 * the saved network, both listens for network state changes and polls, and uses its networkReady
 * flag so the ready broadcast goes out at most once per task. If the network is not connected when
 * the task finishes, the failed broadcast is sent. pingDevice separately checks whether a device
 * answers an application-info request.
 */
package com.fenrovex.cusa.meapmobile.android.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.barcode.BarcodeData;
import com.fenrovex.cusa.meapmobile.android.client.applicationinfo.ApplicationInfoClient;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.database.Network;

import org.apache.commons.lang3.StringUtils;

public class NetUtils {

    /**
     * Milliseconds used both as the polling interval in doInBackground and as the delay between
     * the receiver seeing the connection and broadcasting ready.
     */
    private static final int WIFI_PAUSE = 5000;

    /**
     * One connection attempt. onPreExecute shows a progress dialog on the UI thread.
     * doInBackground enables the saved network and waits up to timeout ms. onPostExecute closes
     * the dialog and receiver and reports failure if the network is not connected. The params,
     * progress and result types carry nothing.
     */
    public static class WifiConnectTask extends AsyncTask<String, String, String> {

        /**
         * Both the receiver's delayed runnable and the polling loop can detect the connection;
         * this flag, set only in broadcastReadyIfNecessary, keeps the ready broadcast from going
         * out twice.
         */
        boolean networkReady = false;
        private ProgressDialog dialog;
        private Context context;
        private BroadcastReceiver receiver;
        private String ssid;
        /**
         * Milliseconds, counted from the start of doInBackground.
         */
        private long timeout;

        public WifiConnectTask(Context context, String ssid, long timeout) {
            this.context = context;
            this.ssid = ssid;
            this.timeout = timeout;
        }

        @Override
        public String doInBackground(String... params) {

            long startTime = System.currentTimeMillis();

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            // Null while Wi-Fi is off or when the platform withholds the list: no network matches.
            if (configuredNetworks == null) configuredNetworks = Collections.emptyList();

            for (WifiConfiguration wifi : configuredNetworks) {

                // Saved configurations hold the SSID in double quotes, so the plain ssid is
                // wrapped before the case-insensitive comparison. If nothing matches, no network
                // is enabled and the loop below only waits for a connection made some other way.
                if (wifi.SSID.equalsIgnoreCase("\"" + ssid + "\"")) {

                    Log.i("NetUtils", "Network " + ssid + " found, attempting connection...");
                    Log.d("NetUtils", "Network configuration: " + wifi);

                    // Fires on every network state change while registered. Each report of the
                    // target network schedules another delayed runnable, so several may run, but
                    // broadcastReadyIfNecessary lets only the first one broadcast.
                    receiver = new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent data) {
                            Log.d("NetUtils", "WiFiManager.NETWORK_STATE_CHANGED_ACTION");
                            if (NetUtils.isConnectedToNetwork(context, ssid)) {
                                Log.i("NetUtils", "Connected to " + ssid + ".");
                                // Wait a moment after the connection is reported
                                // before broadcasting that the network is ready.
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        Log.i("NetUtils", "Broadcast Network Ready!");
                                        broadcastReadyIfNecessary();
                                    }

                                }, WIFI_PAUSE);
                            }
                        }
                    };
                    // Registered before enableNetwork so that state changes caused by the enable
                    // call are not missed.
                    context.registerReceiver(receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                    // The true argument asks the platform to disable the other saved networks so
                    // it tries this one.
                    wifiManager.enableNetwork(wifi.networkId, true);
                    // One receiver for the first match only, the one onPostExecute unregisters.
                    break;
                }
            }

            // Each pass sleeps before checking, so the first check comes about 5 s in. With the
            // 60000 ms timeout from connectToWifi there are roughly twelve checks, and the last
            // may run slightly past the deadline. An interrupted sleep is ignored and the loop
            // carries on.
            while (System.currentTimeMillis() <= startTime + timeout) {
                try {
                    Thread.sleep(WIFI_PAUSE);
                } catch (InterruptedException e) {}
                Log.i("NetUtils", "Waking up and checking network...");
                if (NetUtils.isConnectedToNetwork(context, ssid)) {
                    // Polling stops at the first connected check, whether or not the receiver has
                    // already broadcast.
                    broadcastReadyIfNecessary();
                    break;
                }
            }

            // Always null; onPostExecute judges success by a fresh connection check, not by this
            // value or networkReady.
            return null;
        }

        @Override
        public void onPostExecute(String result) {

            super.onPostExecute(result);
            try {
                // Any exception here is only logged, so completion still goes on to the connection
                // check below. No receiver was registered when no saved network matched.
                if (receiver != null) {
                    context.unregisterReceiver(receiver);
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.e("NetUtils", "Error closing progress dialog/unregistering receiver.");
            }

            // Runs even when closing the dialog or receiver threw, because that exception is
            // caught above.
            if (NetUtils.isConnectedToNetwork(context, ssid) == false) {
                NetUtils.broadcastNetworkFailed(context);
            }
        }

        /**
         * Synchronized because the worker thread's polling loop and the main-thread runnable can
         * both call it.
         */
        private synchronized void broadcastReadyIfNecessary() {
            if (networkReady == false) {
                networkReady = true;
                NetUtils.broadcastNetworkReady(context);
            }
        }

        @Override
        public void onPreExecute() {

            super.onPreExecute();
            // The message is the connecting title, a space, the SSID and an ellipsis. The dialog
            // is shown before the background work starts, and onPostExecute dismisses it.
            dialog = ProgressDialog.show(context,
                    context.getResources().getString(R.string.dialog_connecting_title),
                    context.getResources().getString(R.string.dialog_connecting_title) + " " + ssid + "...",
                    false);
        }
    }

    /**
     * Total milliseconds that connectToWifi gives each WifiConnectTask.
     */
    public static final long WIFI_TIMEOUT = 60000L;

    /**
     * Each of these three senders broadcasts an intent that has only an action and no extras, so
     * listeners tell the outcomes apart by action alone.
     */
    private static void broadcastNetworkCancelled(Context context) {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_CANCELLED");
        context.sendBroadcast(responseIntent);
    }

    private static void broadcastNetworkFailed(Context context) {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_FAILED");
        context.sendBroadcast(responseIntent);
    }

    private static void broadcastNetworkReady(Context context) {
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_READY");
        context.sendBroadcast(responseIntent);
    }

    /**
     * Adds a saved configuration for the SSID, marked hidden so the platform probes for it. A
     * keyType of "wpa" or "wep" sets the security fields; any other value, such as "open", leaves
     * them at their defaults. The id returned by addNetwork is not used; WifiConnectTask later
     * finds the network by SSID in the saved list.
     */
    private static void createNewWifiConnection(Context context, String ssid, String keyType, String key) {
        Log.i("NetUtils", "Adding connection details for network " + ssid + "...");

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wifiConfiguration = new WifiConfiguration();

        // TODO abstract away the encryption stuff a little better than this
        wifiConfiguration.hiddenSSID = true;
        // Android expects a text SSID wrapped in double quotes, the same form the lookups in this
        // class compare against.
        wifiConfiguration.SSID = "\"" + ssid + "\"";

        if ("wpa".equals(keyType)) {
            // A quoted preSharedKey is read as a passphrase rather than as a hex key.
            wifiConfiguration.preSharedKey = "\"" + key + "\"";
        } else if ("wep".equals(keyType)) {
            wifiConfiguration.allowedKeyManagement.clear();
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfiguration.allowedProtocols.clear();
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfiguration.allowedAuthAlgorithms.clear();
            wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfiguration.allowedPairwiseCiphers.clear();
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfiguration.allowedGroupCiphers.clear();
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            String wepKey = StringUtils.strip(key);
            // Strip a single trailing line break from the key
            if (!StringUtils.isEmpty(wepKey)) {
                if (wepKey.length() == 1) {
                    char last = wepKey.charAt(0);
                    if (last == '\r' || last == '\n') {
                        wepKey = "";
                    }
                } else {
                    // Traces: "abc\r\n" gives end 4, and the '\r' before the '\n' lowers it to 3,
                    // giving "abc". "abc\n" and "abc\r" also give "abc". "abc" raises end to 3, so
                    // the whole string is kept.
                    int end = wepKey.length() - 1;
                    char last = wepKey.charAt(end);
                    if (last == '\n') {
                        if (wepKey.charAt(end - 1) == '\r') {
                            end--;
                        }
                    } else if (last != '\r') {
                        end++;
                    }
                    wepKey = wepKey.substring(0, end);
                }
            }
            // Quoted as a text WEP key; only slot 0 is filled, and it is also the transmit key.
            key = "\"" + wepKey + "\"";
            wifiConfiguration.wepKeys[0] = key;
            wifiConfiguration.wepTxKeyIndex = 0;
        }

        wifiConfiguration.status = WifiConfiguration.Status.ENABLED;

        wifiManager.addNetwork(wifiConfiguration);
    }

    /**
     * Unpacks the SSID, key type and key from scanned barcode data and shows the shared prompt.
     */
    public static void promptNetworkConnection(final Context context, BarcodeData data) {
        final String ssid = data.getSsid();
        final String keyType = data.getKeyType();
        final String key = data.getKey();
        promptNetworkConnection(context, ssid, keyType, key);
    }

    /**
     * Same prompt, fed from a stored network record.
     */
    public static void promptNetworkConnection(final Context context, Network network) {
        final String ssid = network.getSsid();
        final String keyType = network.getKeyType();
        final String key = network.getKey();
        promptNetworkConnection(context, ssid, keyType, key);
    }

    /**
     * Cannot be cancelled, so back presses and outside touches do not close it. OK starts
     * connectToWifi and Cancel broadcasts cancelled, so exactly one of the two follows.
     */
    public static void promptNetworkConnection(final Context context, final String ssid, final String keyType,
            final String key) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(R.string.connect_wifi_title);
        dialogBuilder.setMessage(context.getResources().getString(R.string.connect_wifi_body, ssid));
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                connectToWifi(context, ssid, keyType, key);
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                broadcastNetworkCancelled(context);
            }
        });
        dialogBuilder.show();
    }

    /**
     * Order of checks: if Wi-Fi is off, enable it and retry. If already connected, broadcast ready
     * at once. Otherwise make sure a saved configuration exists, asking for a password if needed,
     * and run the task. The method can be re-entered after Wi-Fi comes on and after password
     * entry.
     */
    public static void connectToWifi(final Context context, final String ssid, final String keyType, final String key) {
        if (NetUtils.isWiFiEnabled(context) == false) {
            Log.i("AndroidUtils", "Wi-Fi has been disabled, attempting to enable it...");
            final ProgressDialog dialog = ProgressDialog.show(context,
                    context.getResources().getString(R.string.waiting_wifi),
                    context.getResources().getString(R.string.on_wifi), false);
            final BroadcastReceiver receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // -1 stands for a missing extra. Intermediate states such as enabling are
                    // ignored, and the receiver stays registered until the enabled state arrives.
                    if (intent.hasExtra(WifiManager.EXTRA_WIFI_STATE)) {
                        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                            Log.i("NetUtils", "Wi-Fi successfully enabled, attempting to connect to " + ssid);
                            dialog.dismiss();
                            NetUtils.connectToWifi(context, ssid, keyType, key);
                            // Unregisters itself after reacting once, so later Wi-Fi state changes
                            // do not start another attempt.
                            context.unregisterReceiver(this);
                        }
                    }
                }
            };
            context.registerReceiver(receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            if (!NetUtils.enableWifi(context)) {
                // Refused (always so for apps from Android 10 on): no state change will come, so
                // the wait ends here as a failure.
                context.unregisterReceiver(receiver);
                dialog.dismiss();
                NetUtils.broadcastNetworkFailed(context);
            }
        } else if (NetUtils.isConnectedToNetwork(context, ssid)) {
            Log.i("NetUtils", "Already connected to network " + ssid + ", nothing to do here...");
            NetUtils.broadcastNetworkReady(context);
        } else {

            if (NetUtils.isNetworkConfigured(context, ssid) == false) {
                // A blank key with any keyType other than "open", including null, needs a
                // password. Cancelling that dialog broadcasts failed, and OK re-enters with the
                // typed text as the key. The return stops this call, so no task starts yet.
                if (StringUtils.isBlank(key) && !"open".equals(keyType)) {
                    AndroidUtils.showInputAlertDialog(R.string.wireless_network_password_required_title,
                            R.string.wireless_network_password_required, context, null,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NetUtils.broadcastNetworkFailed(context);
                                }
                            }, new AndroidUtils.InputDialogConfirmHandler() {

                                @Override
                                public void onOkay(String input) {
                                    NetUtils.connectToWifi(context, ssid, keyType, input);
                                }
                            });

                    return;
                } else {
                    // When the network is already saved this branch is skipped, so a supplied key
                    // does not replace the saved configuration.
                    createNewWifiConnection(context, ssid, keyType, key);
                }
            }
            new WifiConnectTask(context, ssid, NetUtils.WIFI_TIMEOUT).execute();
        }
    }

    /**
     * Returns whether the platform accepted the request; the actual switch-on arrives later as
     * WIFI_STATE_CHANGED_ACTION, which connectToWifi waits for.
     */
    public static boolean enableWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.getWifiState();
        return wifiManager.setWifiEnabled(true);
    }

    /**
     * Accepts the SSID reported either plain or quoted, ignoring case: for ssid "Lab", both "lab"
     * and "\"Lab\"" match. The OBTAINING_IPADDR state counts as connected, so true can come before
     * an address is assigned. With no manager, Wi-Fi off or no connection info, the result is
     * false.
     */
    public static boolean isConnectedToNetwork(Context context, String ssid) {
        String log;
        boolean connectedToNetwork = false;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            log = "No WiFi manager on this device...";
        } else if (!wifiManager.isWifiEnabled()) {
            log = "Wi-Fi is disabled, not connected to network " + ssid;
        } else {
            WifiInfo conn = wifiManager.getConnectionInfo();
            if (conn == null) {
                log = "No connection info on this device...";
            } else {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(conn.getSupplicantState());

                Log.i("NetUtils", "Connecting to SSID: " + conn.getSSID() + ", Detailed state: "
                        + WifiInfo.getDetailedStateOf(conn.getSupplicantState()));

                // Connected when the SSID matches and the state shows that we are
                // obtaining an IP address or connected
                if (conn.getSSID() != null
                        && (conn.getSSID().equalsIgnoreCase(ssid) || conn.getSSID().equalsIgnoreCase("\"" + ssid + "\""))
                        && (state == NetworkInfo.DetailedState.OBTAINING_IPADDR
                        || state == NetworkInfo.DetailedState.CONNECTED)) {
                    connectedToNetwork = true;
                }

                log = "isConnectedToNetwork(" + ssid + ") returns " + connectedToNetwork;
            }
        }
        Log.i("NetUtils", log);
        return connectedToNetwork;
    }

    /**
     * Uses the same quoted, case-insensitive match as WifiConnectTask, so true here means the task
     * will find a configuration to enable.
     */
    public static boolean isNetworkConfigured(Context context, String ssid) {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // Null while Wi-Fi is off or when the platform withholds the list.
        if (configuredNetworks == null) {
            return false;
        }
        for (WifiConfiguration ssidConfig : configuredNetworks) {
            if (ssidConfig.SSID.equalsIgnoreCase("\"" + ssid + "\"")) {
                return true;
            }
        }

        return false;
    }

    public static boolean isWiFiEnabled(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Blocks the calling thread while it requests application info from the device's root URL with
     * the given connect and socket timeouts. A non-null answer means reachable. Any exception, a
     * timeout included, gives false.
     */
    public static boolean pingDevice(CanonDevice canonDevice, int pingTimeout, int soTimeout) {

        ApplicationInfoClient applicationInfoClient = new ApplicationInfoClient(canonDevice.getRootUrl());
        applicationInfoClient.setConnectionTimeout(pingTimeout);
        applicationInfoClient.setSoTimeout(soTimeout);
        boolean result = false;

        try {
            result = applicationInfoClient.getApplicationInfo() != null;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }
}
