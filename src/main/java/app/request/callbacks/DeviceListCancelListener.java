/*
 * Any button on this dialog clears pairingInProgress before calling listener.onCancel, so code run
 * from onCancel already sees pairing as stopped; the button pressed is ignored.
 */
package app.request.callbacks;

import android.content.DialogInterface;

import com.fenrovex.cusa.meapmobile.android.fragments.DeviceListFragment;

public class DeviceListCancelListener implements DialogInterface.OnClickListener {
    public final DeviceListFragment fragment;

    public DeviceListCancelListener(DeviceListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.pairingInProgress = false;
        fragment.listener.onCancel();
    }
}
