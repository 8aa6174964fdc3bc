/*
 * Receiver that WifiConnectTask registers for network state changes. Whenever a broadcast arrives
 * while the device is on the task's SSID, it schedules notifyReady on the task five seconds later.
 * Repeated broadcasts schedule repeated runnables, but the task's readySent flag lets only one
 * READY broadcast out.
 */
package app.pairing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.fenrovex.cusa.meapmobile.android.util.NetUtils;

public class WifiStateReceiver extends BroadcastReceiver {
    public final WifiConnectTask task;

    public WifiStateReceiver(WifiConnectTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NetUtils", "WiFiManager.NETWORK_STATE_CHANGED_ACTION");
        if (NetUtils.isConnectedToNetwork(context, task.ssid)) {
            Log.i("NetUtils", "Connected to " + task.ssid + ".");
            // new Handler() binds to the looper of the thread running onReceive, which for a
            // receiver registered without a handler is the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i("NetUtils", "Broadcast Network Ready!");
                    WifiConnectTask.notifyReady(WifiStateReceiver.this.task);
                }
            }, 5000);
        }
    }
}
