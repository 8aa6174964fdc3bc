/*
 * Dialog button listener that, for any button, sends WIFI_NETWORK_FAILED, the same action
 * WifiConnectTask broadcasts when a connection attempt ends unconnected.
 */
package app.pairing.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public final class WifiFailedClickListener implements DialogInterface.OnClickListener {
    public final Context context;

    public WifiFailedClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent failedIntent = new Intent();
        failedIntent.setAction("com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_FAILED");
        context.sendBroadcast(failedIntent);
    }
}
