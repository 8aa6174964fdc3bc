/*
 * Binds a network's SSID, security type and password to a dialog button so that pressing it starts
 * a connection attempt through NetUtils. All four values are final and set once, so every click
 * repeats the same attempt; WifiPasswordCallback does the same but takes the password from typed
 * text.
 */
package app.pairing.util;

import android.content.Context;
import android.content.DialogInterface;

import com.fenrovex.cusa.meapmobile.android.util.NetUtils;

public final class WifiConnectClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final String ssid;
    public final String security;
    public final String password;

    public WifiConnectClickListener(Context context, String ssid, String security, String password) {
        this.context = context;
        this.ssid = ssid;
        this.security = security;
        this.password = password;
    }

    /**
     * Any button runs NetUtils.connectToWifi with the values fixed at construction. The dialog and
     * which are ignored.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        NetUtils.connectToWifi(this.context, this.ssid, this.security, this.password);
    }
}
