/*
 * Dialog button listener that, for any button, sends a WIFI_NETWORK_CANCELLED broadcast with no
 * extras through the context given at construction.
 */
package app.pairing.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public final class WifiCancelledClickListener implements DialogInterface.OnClickListener {
    public final Context context;

    public WifiCancelledClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_CANCELLED");
        context.sendBroadcast(cancelledIntent);
    }
}
