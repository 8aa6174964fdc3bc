/*
 * Any button click reopens the device list through fragment.openDeviceList; the dialog and the
 * button pressed are not used.
 */
package app.request.callbacks;

import android.content.DialogInterface;

import com.fenrovex.cusa.meapmobile.android.fragments.DeviceLoginFragment;

public class DeviceLoginRetryListener implements DialogInterface.OnClickListener {
    public final DeviceLoginFragment fragment;

    public DeviceLoginRetryListener(DeviceLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.openDeviceList();
    }
}
