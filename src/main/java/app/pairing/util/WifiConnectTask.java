/*
 * Joins a saved Wi-Fi network and waits for the connection while a non-cancelable progress dialog
 * shows. doInBackground finds the saved configuration whose SSID matches, registers a
 * WifiStateReceiver, enables the network, then polls every five seconds until connected or timed
 * out. READY can come from either the poll or the receiver's delayed callback; sendNetworkReady's
 * shared readySent flag, guarded by synchronization, lets only the first send it. onPostExecute
 * unregisters the receiver, closes the dialog and broadcasts FAILED if the device is not on the
 * network by then.
 */
package app.pairing.util;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.fenrovex.cusa.meapmobile.android.util.NetUtils;

import com.fenrovex.cusa.meapmobile.android.R;

import java.util.Collections;
import java.util.List;

public class WifiConnectTask extends AsyncTask<String, Void, String> {
    public Context context;
    public ProgressDialog progressDialog;
    public BroadcastReceiver receiver;
    public boolean readySent = false;

    public String ssid;
    /**
     * Polling budget measured from the start of doInBackground.
     */
    public long timeoutMillis;

    public WifiConnectTask(Context context, String ssid, long timeoutMillis) {
        this.context = context;
        this.ssid = ssid;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.dialog_connecting_title),
                (context.getResources().getString(R.string.dialog_connecting_title)) + " " + ssid + "...", false);
    }

    @Override
    public String doInBackground(String... parameters) {
        // The execute parameters are not read; the target comes only from the ssid field.
        long startTime = System.currentTimeMillis();
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // Null while Wi-Fi is off or when the platform withholds the list: no network matches.
        if (configuredNetworks == null) configuredNetworks = Collections.emptyList();

        for (WifiConfiguration c : configuredNetworks) {
            // Saved SSIDs are stored inside double quotes, so the name is quoted before the
            // case-insensitive match.
            if (c.SSID.equalsIgnoreCase("\"" + ssid + "\"")) {
                Log.i("NetUtils", "Network " + ssid + " found, attempting connection...");
                Log.d("NetUtils", "Network configuration: " + c);
                receiver = new WifiStateReceiver(this);
                context.registerReceiver(receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                // Passing true disables other saved networks so the device joins this one.
                wifiManager.enableNetwork(c.networkId, true);
                // One receiver for the first match only, the one onPostExecute unregisters.
                break;
            }

        }


        // The sleep comes before each check, so the last check can fall up to five seconds past
        // the timeout; with 12000 ms the checks run near 5, 10 and 15 seconds, and even a timeout
        // of 0 gets one check after five seconds.
        while(System.currentTimeMillis() <= (timeoutMillis + startTime) ) {

            try {
                Thread.sleep(5 * 1000);
            } catch (InterruptedException e) {
            }

            Log.i("NetUtils", "Waking up and checking network...");
            if (NetUtils.isConnectedToNetwork(context, ssid)) {
                sendNetworkReady();
                break;
            }

        }

        // The result is always null; success or failure is reported only through broadcasts.
        return null;
    }

    /**
     * Static entry point that WifiStateReceiver's delayed runnable uses to reach sendNetworkReady.
     */
    public static void notifyReady(WifiConnectTask task) {
        task.sendNetworkReady();
    }

    public final synchronized void sendNetworkReady() {
        // The background poll and the main-thread receiver callback can both arrive here; the flag
        // and synchronization make READY go out at most once per task.
        if (!readySent) {
            readySent = true;
            Intent readyIntent = new Intent();
            readyIntent.setAction("com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_READY");
            context.sendBroadcast(readyIntent);
        }
    }

    @Override
    public void onPostExecute(String result) {

        super.onPostExecute(result);
        try {
            if (receiver != null) {
                // Registered only when a saved network matched, so receiver stays null otherwise.
                context.unregisterReceiver(receiver);
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        catch (Exception e) {
            Log.e("NetUtils", "Error closing progress dialog/unregistering receiver.");
        }

        // check for connectivity, and fire failed intent if not connected
        if (!NetUtils.isConnectedToNetwork(context, ssid)) {
            Intent failedIntent = new Intent();
            failedIntent.setAction("com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_FAILED");
            context.sendBroadcast(failedIntent);
        }
    }
}
