/*
 * For any button, pairingInProgress is cleared before listener.onCancel runs, so the listener sees
 * pairing as stopped; the dialog and button arguments are unused.
 */
package app.request.callbacks;

import android.content.DialogInterface;

import com.fenrovex.cusa.meapmobile.android.fragments.DeviceListFragment;

public class DeviceListNegativeListener implements DialogInterface.OnClickListener {
    public final DeviceListFragment fragment;

    public DeviceListNegativeListener(DeviceListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.pairingInProgress = false;
        fragment.listener.onCancel();
    }
}
