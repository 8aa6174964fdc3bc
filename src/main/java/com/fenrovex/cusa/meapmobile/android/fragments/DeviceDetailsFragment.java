package com.fenrovex.cusa.meapmobile.android.fragments;

import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import app.device.DeviceManager;

import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;

/**
 * Shows the stored information of one device as a list of "label: value" lines.
 */
public class DeviceDetailsFragment extends ListFragment {

    public ArrayAdapter<String> detailsAdapter;

    /**
     * Implemented by the activities that host this fragment.
     */
    public interface DeviceDetailsListener {
    }

    /**
     * Loads the device with this id from the device store and shows its details. An unknown id
     * leaves the list empty.
     */
    public void loadDevice(long deviceId) {
        CanonDevice device = DeviceManager.getInstance(getActivity()).getDevice(deviceId);
        if (detailsAdapter == null) {
            detailsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
            setListAdapter(detailsAdapter);
        }
        detailsAdapter.clear();
        if (device != null) {
            detailsAdapter.add("Name: " + device.getName());
            detailsAdapter.add("Location: " + device.getLocation());
            detailsAdapter.add("Address: " + device.getRootUrl());
            detailsAdapter.add("Status: " + (Boolean.TRUE.equals(device.getAlive()) ? "Online" : "Offline"));
            detailsAdapter.add("API version: " + device.getApiVersion());
            detailsAdapter.add("Print: " + (Boolean.TRUE.equals(device.getSupportsPrint()) ? "Yes" : "No"));
            detailsAdapter.add("Scan: " + (Boolean.TRUE.equals(device.getSupportsScan()) ? "Yes" : "No"));
            detailsAdapter.add("Security: " + (Boolean.TRUE.equals(device.getSecurityEnabled()) ? "On" : "Off"));
        }
    }
}
