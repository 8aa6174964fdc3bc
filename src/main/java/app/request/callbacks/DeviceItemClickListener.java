/*
 * Forwards a tap on the device list to the fragment's listener with the device's id, the tapped
 * view and its alive flag. The item is read from fragment.listView at the tapped position and must
 * be a CanonDevice, or the cast throws.
 */
package app.request.callbacks;

import android.view.View;
import android.widget.AdapterView;

import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.fragments.DeviceListFragment;

public class DeviceItemClickListener implements AdapterView.OnItemClickListener {
    public final DeviceListFragment fragment;

    public DeviceItemClickListener(DeviceListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CanonDevice device = (CanonDevice) fragment.listView.getItemAtPosition(position);
        fragment.listener.onDeviceClicked(device.getId(), view, device.getAlive());
    }
}
