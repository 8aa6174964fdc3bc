/*
 * Shows the no-devices label only when fragment.devices is empty and hides it otherwise, then
 * tells the adapter its data changed. The tag names the caller and appears only in the log line.
 */
package app.request.callbacks;

import android.util.Log;
import android.view.View;

import com.fenrovex.cusa.meapmobile.android.fragments.DeviceListFragment;

public class NotifyDataSetChangedTask implements Runnable {
    public final DeviceListFragment fragment;
    public final String tag;
    public NotifyDataSetChangedTask(DeviceListFragment fragment, String tag){
        this.fragment = fragment;
        this.tag = tag;
    }
    @Override
    public void run() {
        if (fragment.devices.size() == 0) {
            fragment.noDevicesLabel.setVisibility(View.VISIBLE);
        } else {
            fragment.noDevicesLabel.setVisibility(View.GONE);
        }
        fragment.deviceAdapter.notifyDataSetChanged();
        Log.e("test","notifyDataSetChanged() has been called by "+tag);
    }
}
