/*
 * Waits for a Wi-Fi state broadcast saying Wi-Fi is enabled, then closes the given progress
 * dialog, starts a connection to the stored network through NetUtils and unregisters itself.
 * Intents with any other state, or with no state extra, are ignored, so the receiver acts at most
 * once while it is registered.
 */
package app.pairing.util;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.fenrovex.cusa.meapmobile.android.util.NetUtils;

public final class WifiEnabledReceiver extends BroadcastReceiver {
    public final String ssid;
    public final ProgressDialog progressDialog;
    public final String security;
    public final String password;

    public WifiEnabledReceiver(String ssid, ProgressDialog progressDialog, String security, String password) {
        this.ssid = ssid;
        this.progressDialog = progressDialog;
        this.security = security;
        this.password = password;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without the extra the default -1 never equals WIFI_STATE_ENABLED, so the hasExtra test
        // and the default both guard against missing data.
        if (intent.hasExtra(WifiManager.EXTRA_WIFI_STATE) && intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == WifiManager.WIFI_STATE_ENABLED) {
            Log.i("NetUtils", "Wi-Fi successfully enabled, attempting to connect to " + ssid);
            progressDialog.dismiss();
            NetUtils.connectToWifi(context, ssid, security, password);
            context.unregisterReceiver(WifiEnabledReceiver.this);
        }
    }
}
