/*
 * Only the failed-network action is checked by name; any other action counts as ready and at once
 * submits a DeviceAdder with the barcode data and autoConnect flag to the fragment's shared
 * executor, logging an add-device analytics event. On failure the user sees an error dialog, and
 * the same add and event run only when its button is clicked. The receiver unregisters itself from
 * the fragment's activity after its first broadcast, so it handles one.
 */
package app.request.callbacks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.barcode.BarcodeData;
import com.fenrovex.cusa.meapmobile.android.fragments.DeviceListFragment;

import app.pairing.util.AndroidUtils;

/**
 * Waits for the Wi-Fi ready or failed broadcast before adding the scanned device.
 */
public class WifiReadyReceiver extends BroadcastReceiver {
    public final DeviceListFragment fragment;
    public final BarcodeData barcodeData;
    public final Boolean autoConnect;

    public WifiReadyReceiver(DeviceListFragment fragment, BarcodeData barcodeData, Boolean autoConnect) {
        this.fragment = fragment;
        this.barcodeData = barcodeData;
        this.autoConnect = autoConnect;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_FAILED")) {
            Log.e("DeviceListFragment", "Received failed broadcast, alerting user...");
            AndroidUtils.showErrorDialog(fragment.getActivity(), R.string.connection_failed_title,
                    R.string.connection_failed_body, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The add is still tried after the failure message, now from the
                            // dialog's click.
                            DeviceListFragment.executor.submit(fragment.new DeviceAdder(barcodeData, autoConnect));
                            fragment.logAnalyticsEvent(fragment.getContext(), "Add_Device",
                                    "Add Device - QR Code", "QR Code - Add Device");
                        }
                    });
        } else {
            Log.e("DeviceListFragment", "Received ready broadcast, attempting to connect now...");
            DeviceListFragment.executor.submit(fragment.new DeviceAdder(barcodeData, autoConnect));
            fragment.logAnalyticsEvent(fragment.getContext(), "Add_Device",
                    "Add Device - QR Code", "QR Code - Add Device");
        }
        // Runs on both paths; on failure it unregisters before the dialog is answered, which the
        // click does not need.
        fragment.getActivity().unregisterReceiver(this);
    }
}
