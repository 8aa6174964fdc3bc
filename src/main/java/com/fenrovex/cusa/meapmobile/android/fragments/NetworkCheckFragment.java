/*
 * Checks, once per fragment instance, whether the phone should be prompted to join the Wi-Fi
 * network stored for the selected device. onAttach fills in the device manager and preferences if
 * they are unset and registers wifiReceiver for three broadcast actions, and onDetach unregisters
 * it. checkNetwork is skipped when a check already finished, on QNX, or when the
 * CHECK_NETWORK_CONNECTION preference is false. Otherwise it loads the device's stored network and
 * passes its SSID, key type and key to NetUtils.promptNetworkConnection. Any of the three
 * broadcasts marks the check done, so checkNetwork relies on onAttach having run first.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.device.DeviceManager;
import app.pairing.util.AndroidUtils;

import androidx.preference.PreferenceManager;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.database.Network;
import com.fenrovex.cusa.meapmobile.android.database.NetworkDao;
import com.fenrovex.cusa.meapmobile.android.util.NetUtils;

import de.greenrobot.dao.query.QueryBuilder;

/**
 * A fragment that checks whether the phone is on the Wi-Fi network stored for the selected device,
 * and prompts to switch to it if not.
 */
public class NetworkCheckFragment extends Fragment {

    /**
     * Set in onAttach from the default shared preferences and read by checkNetwork.
     */
    public SharedPreferences preferences;
    public DeviceManager deviceManager;
    /**
     * Once true, checkNetwork does nothing. Nothing in this class sets it back to false.
     */
    public boolean networkChecked = false;

    public NetworkCheckFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created only when still null, so a manager assigned before attach is kept. The same
        // holds for preferences below.
        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance(activity.getApplicationContext());
        }
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        }
        // The same receiver is registered once per action. The single unregisterReceiver call in
        // onDetach() removes all three filters together.
        getActivity().registerReceiver(wifiReceiver, new IntentFilter("com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_READY"));
        getActivity().registerReceiver(wifiReceiver, new IntentFilter("com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_FAILED"));
        getActivity().registerReceiver(wifiReceiver, new IntentFilter("com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_CANCELLED"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(wifiReceiver);
    }

    public void checkNetwork() {
        // The preference defaults to true, so the check runs when the user has never set it.
        boolean shouldNetworkCheckBeAttempted = preferences.getBoolean("CHECK_NETWORK_CONNECTION", true);

        if (networkChecked) {
            Log.i("NetworkCheckFragment", "Already checked network, no need to do so again...");
        } else if (AndroidUtils.isQnx()) {
            Log.i("NetworkCheckFragment", "Running on a BlackBerry 10; network switching not supported...");
            // As this is not supported on BB10, we'll just mark it as checked to avoid checking over and over...
            networkChecked = true;
        } else if (!shouldNetworkCheckBeAttempted) {
            Log.i("NetworkCheckFragment", "User chooses to ignore network check");
            networkChecked = true;
        } else {
            // With no selected device, nothing happens and networkChecked stays false, so the next
            // call tries again.
            CanonDevice device = deviceManager.getSelectedDevice();
            if (device != null) {
                Network network = null;
                long deviceId = device.getId();
                // Look up the network stored for the device, if it has one
                synchronized (deviceManager.daoSession) {
                    CanonDevice storedDevice = deviceManager.getDevice(deviceId);
                    // A null, zero or negative network id means no stored network. In that case
                    // network stays null and no prompt is shown.
                    if (storedDevice != null && storedDevice.getNetworkId() != null && storedDevice.getNetworkId() > 0L) {
                        QueryBuilder<Network> query = deviceManager.networkDao.queryBuilder();
                        query.where(NetworkDao.Properties.Id.eq(storedDevice.getNetworkId()));
                        network = query.unique();
                    }
                }
                // networkChecked is not set on this path. It becomes true only when wifiReceiver
                // gets one of its three actions.
                if (network != null) {
                    WifiManager wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
                    // Prompt when Wi-Fi is off, or when it is on and NetUtils.isConnectedToNetwork returns false for the
                    // stored SSID.
                    boolean shouldShowNetworkPrompt = false;
                    if (wifiManager.isWifiEnabled()) {
                        if (!NetUtils.isConnectedToNetwork(getActivity(), network.getSsid())) {
                            shouldShowNetworkPrompt = true;
                        }
                    } else {
                        shouldShowNetworkPrompt = true;
                    }
                    if (shouldShowNetworkPrompt) {
                        Log.i("NetworkCheckFragment", "Showing network prompt!");
                        NetUtils.promptNetworkConnection(getActivity(), network.getSsid(), network.getKeyType(), network.getKey());
                    }
                }
            }
        }
    }

    /**
     * Receives the ready, failed and cancelled broadcasts. Each of them ends the check for this
     * fragment.
     */
    public BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("NetworkCheckFragment", "Received broadcast of intent " + intent.getAction());
            networkChecked = true;
            // Only the failure action shows an error dialog. Ready and cancelled just mark the
            // check as done.
            if ("com.fenrovex.cusa.meapmobile.android.WIFI_NETWORK_FAILED".equals(intent.getAction())) {
                AndroidUtils.showErrorDialog(getActivity(), R.string.connection_failed_title, R.string.connection_failed_body, null);
            }

        }
    };
}
