/*
 * On the dialog's button, queues a DeviceRemover on the fragment's shared executor with the device
 * id and the checkbox state read at click time, then logs a delete analytics event. The dialog and
 * the button pressed are ignored.
 */
package app.request.callbacks;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.fenrovex.cusa.meapmobile.android.fragments.DeviceListFragment;

public class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    public final DeviceListFragment fragment;
    public final Long deviceId;
    public final CheckBox checkBox;

    public ConfirmDeleteListener(DeviceListFragment fragment, Long deviceId, CheckBox checkBox) {
        this.fragment = fragment;
        this.deviceId = deviceId;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DeviceListFragment.executor.submit(fragment.new DeviceRemover(deviceId, checkBox.isChecked()));
        fragment.logAnalyticsEvent(fragment.getContext(), "Delete_Device", "Delete Device", "Delete");
    }
}
