/*
 * Takes the text typed into showInputDialog as the password and connects to the SSID with the
 * security type fixed at construction; empty text is passed on unchanged.
 */
package app.pairing.util;

import android.content.Context;

import com.fenrovex.cusa.meapmobile.android.util.NetUtils;

public final class WifiPasswordCallback implements AndroidUtils.InputCallback {
    public final Context context;
    public final String ssid;
    public final String security;

    public WifiPasswordCallback(Context context, String ssid, String security) {
        this.context = context;
        this.ssid = ssid;
        this.security = security;
    }

    @Override
    public void onTextEntered(String text) {
        NetUtils.connectToWifi(context, ssid, security, text);
    }
}
