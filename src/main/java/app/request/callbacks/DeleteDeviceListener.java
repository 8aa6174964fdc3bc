/*
 * On a button click, pairs the stored device id through PrintScanUtils.pairDeviceById, passing the
 * fragment, its deviceService and the fragment again; the dialog and the button pressed are
 * ignored.
 */
package app.request.callbacks;

import app.pairing.util.PrintScanUtils;

import com.fenrovex.cusa.meapmobile.android.fragments.DeviceListFragment;

import android.content.DialogInterface;

public class DeleteDeviceListener implements DialogInterface.OnClickListener {
    public final DeviceListFragment fragment;
    public final long deviceId;

    public DeleteDeviceListener(DeviceListFragment fragment, long deviceId) {
        this.fragment = fragment;
        this.deviceId = deviceId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PrintScanUtils.pairDeviceById(fragment, fragment.deviceService, fragment, deviceId);
    }
}
