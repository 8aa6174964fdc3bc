package app.pairing.util;

import android.content.Context;
import android.content.DialogInterface;

import b.s.t;

public final class WifiConnectClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final String ssid;
    public final String security;
    public final String password;

    public WifiConnectClickListener(Context context2, String ssid, String security, String password) {
        this.context = context2;
        this.ssid = ssid;
        this.security = security;
        this.password = password;
    }

    /**
     * Any button runs t.v with the values fixed at construction. The dialog and which are ignored.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        t.v(this.context, this.ssid, this.security, this.password);
    }
}
