/*
 * Shows the paired devices in a list and keeps it in step with two bound services.
 * onActivityCreated binds DeviceService and SessionService, and once both connections have
 * delivered their services, loadDevicesIfReady submits a ListLoader to the shared pool and runs
 * any deferred barcode-result action. The background callables (ListLoader, DeviceAdder,
 * StatusUpdater, DeviceRemover) change the synchronized devices list and the loadedDeviceIds set,
 * then post adapter refreshes to the UI thread. The context menu drives select, details, print
 * jobs, barcode sharing, update and delete, and DeviceArrayAdapter draws each row from those
 * shared collections.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.common.client.barcode.share.intents.ShareHelper;
import app.request.callbacks.ConfirmDeleteListener;
import app.request.callbacks.ConnectionErrorTask;
import app.request.callbacks.DeviceItemClickListener;
import app.request.callbacks.NotifyDataSetChangedTask;
import app.request.callbacks.NotifyListChangedTask;
import app.request.callbacks.RemoveDeviceTask;
import app.request.callbacks.ScanDevicesTask;
import app.pairing.util.AndroidUtils;
import app.pairing.util.PrintScanUtils;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.DeviceDetailsActivity;
import com.fenrovex.cusa.meapmobile.android.activities.PrintJobListActivity;
import com.fenrovex.cusa.meapmobile.android.barcode.BarcodeData;
import com.fenrovex.cusa.meapmobile.android.client.service.DeviceService;
import com.fenrovex.cusa.meapmobile.android.client.service.SessionService;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.database.CanonDeviceDao;
import com.fenrovex.cusa.meapmobile.android.database.DaoSession;
import com.fenrovex.cusa.zxing.integration.android.IntentIntegrator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import de.greenrobot.dao.query.QueryBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fragment is itself the UpdateResultListener and DeviceListCallback handed to
 * PrintScanUtils.updateDevices and handleBarcodeResult, so pairing and update results come back
 * here.
 */
public class DeviceListFragment extends Fragment implements PrintScanUtils.UpdateResultListener, PrintScanUtils.DeviceListCallback {

    /**
     * Set in onAttach by casting the host activity; every callback to the activity goes through
     * it.
     */
    public DeviceListListener listener;
    public ListView listView;
    public View rootView;
    public SessionService sessionService;
    public DeviceService deviceService;
    /**
     * Also the adapter's backing list, so changes made from pool threads reach the screen only
     * after notifyDataSetChanged runs on the UI thread. Created in onCreateView, and only while
     * the adapter is still null.
     */
    public List<CanonDevice> devices;
    public ArrayAdapter<CanonDevice> deviceAdapter;
    public TextView noDevicesLabel;

    /**
     * Ids whose status has been fetched here. getView hides the progress bar and shows the
     * online/offline icon only for ids in this set. DeviceAdder and StatusUpdater add to it;
     * DeviceRemover removes from it. Synchronized, as those run on several pool threads.
     */
    public Set<Long> loadedDeviceIds = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * Static, so all fragment instances share one cached pool, which starts threads as tasks
     * arrive and reuses idle ones.
     */
    public static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Null means no row is highlighted; otherwise getView paints the row whose id equals it.
     */
    public Long highlightedId = null;
    /**
     * Zero means no pairing is pending. onSaveInstanceState writes it only when positive, and
     * onCreate restores it only while it is still zero; it is passed to handleBarcodeResult.
     */
    public long pairingDeviceId = 0;

    /**
     * Set by onActivityResult when the device service is not yet bound; loadDevicesIfReady runs it
     * once on the main thread and then clears it.
     */
    public Runnable pendingServiceAction = null;
    /**
     * Set when a device update starts from the context menu and cleared in onPairingFinished.
     */
    public boolean pairingInProgress = false;

    public SharedPreferences preferences;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Intent serviceIntent;
        // BIND_AUTO_CREATE starts the service if needed, but the connection callbacks arrive
        // later, so both service fields stay null until then.
        serviceIntent = new Intent(getActivity().getBaseContext(), DeviceService.class);
        getActivity().bindService(serviceIntent, deviceServiceConnection, Context.BIND_AUTO_CREATE);

        serviceIntent = new Intent(getActivity().getBaseContext(), SessionService.class);
        getActivity().bindService(serviceIntent, sessionServiceConnection, Context.BIND_AUTO_CREATE);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // This casts getActivity(), not the activity parameter. A host that does not implement
            // DeviceListListener fails here with a message naming it.
            listener = (DeviceListListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DevicesListListener");
        }
        Log.v("device list fragment", "onAttach has been called");
    }

    /**
     * Looks a device up by exact root URL and returns copyDevice of the first match, or null when
     * none matches. deviceService must already be bound, since it is used without a check. The DAO
     * session is locked for the query, then the device object is locked while it is copied.
     */
    public CanonDevice findDeviceByUrl(String url) {
        DeviceService deviceService = this.deviceService;
        DaoSession daoSession = deviceService.daoSession;
        CanonDevice device;
        synchronized (daoSession) {
            QueryBuilder<CanonDevice> queryBuilder = deviceService.canonDeviceDao.queryBuilder();
            queryBuilder.where(CanonDeviceDao.Properties.RootUrl.eq(url));
            List<CanonDevice> list = queryBuilder.list();
            if (list.size() == 0) {
                return null;
            }
            device = list.get(0);
        }
        synchronized (device) {
            return deviceService.copyDevice(device);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are the indices added in onCreateContextMenu, so each case number follows the
        // order of the barcode_printer_list_menu string array.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        // info.position indexes devices directly, which works because that list backs the adapter.
        CanonDevice device = devices.get(info.position);
        long deviceId = device.getId();

        switch (menuItemIndex) {
            case 0:
                // selecting a device for use
                deviceService.selectDevice(deviceId);
                // The refresh redraws the selected-device label, since getView compares each row
                // against getSelectedDeviceId.
                if (deviceAdapter != null) {
                    deviceAdapter.notifyDataSetChanged();
                }
                listener.onListUpdated();
                return true;
            case 1:
                // jumping to device details
                Intent intent = new Intent(this.getActivity().getApplicationContext(),
                        DeviceDetailsActivity.class);
                // The details screen receives the device id under this extra key.
                intent.putExtra("DEVICE_STATUS_UPDATED_ID_EXTRA", deviceId);
                    startActivity(intent);
                return true;
            case 2:
                //jumping to print job list
                Intent printIntent = new Intent(this.getActivity().getApplicationContext(),
                        PrintJobListActivity.class);
                printIntent.putExtra("PRINT_JOB_LIST_ID_EXTRA", deviceId);
                startActivity(printIntent);
                return true;
            case 3:
                //Share device
                BarcodeData barcodeData = new BarcodeData();
                Map<String, String> baseURLs = new HashMap<>();
                try {
                    baseURLs.put(new URL(device.getRootUrl()).getProtocol(), device.getRootUrl());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                barcodeData.setBaseURLs(baseURLs);
                Gson gson = new Gson();
                ShareHelper shareHelper = new ShareHelper(this.getActivity());
                String barcodeJson = gson.toJson(barcodeData);
                Intent encodeIntent = new Intent();
                encodeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The barcode encoder is asked to draw the JSON as a text barcode with its
                // contents hidden. ShareHelper adds its own extras before the launch.
                encodeIntent.setAction("com.fenrovex.cusa.zxing.client.android.ENCODE");
                encodeIntent.putExtra("ENCODE_TYPE", (CharSequence) "TEXT_TYPE");
                encodeIntent.putExtra("ENCODE_DATA", (CharSequence) barcodeJson);
                encodeIntent.putExtra("ENCODE_SHOW_CONTENTS", false);
                encodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                encodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                shareHelper.addExtras(encodeIntent);
                shareHelper.activity.startActivity(encodeIntent);
                // logAnalyticsEvent replaces spaces with underscores; this event name has none.
                logAnalyticsEvent(getContext(), "Share_Device_Barcode", "Share Device", "Share");
                return true;
            case 4:
                //Update Device
                pairingInProgress = true;
                PrintScanUtils.updateDevices(getActivity(), deviceService, this, deviceId);
                return true;
            case 5:
                //Delete device
                showDeleteConfirmation(deviceId);
                return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_devices_list, container, false);
            listView = rootView.findViewById(R.id.lv_device_list);
            noDevicesLabel = rootView.findViewById(R.id.label_no_devices_found);
            noDevicesLabel.setVisibility(View.GONE);
            listView.setOnItemClickListener(new DeviceItemClickListener(this));
        // Because the instance is retained, a recreated view keeps the existing adapter and list
        // instead of starting empty; the new ListView just gets the old adapter.
        if (deviceAdapter == null) {
            devices = Collections.synchronizedList(new ArrayList<CanonDevice>());
            deviceAdapter = new DeviceArrayAdapter(getActivity(), R.layout.device_list_item, devices);
        }
        // Registering the fragment routes long presses to onCreateContextMenu and selections to
        // onContextItemSelected.
        listView.setOnCreateContextMenuListener(this);
        listView.setAdapter(deviceAdapter);
        Log.v("device list fragment", "onCreateView has been called");
        return rootView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only when the service field is non-null. The field is null before the connection
        // arrives and after onServiceDisconnected.
        if (deviceService != null) {
            getActivity().unbindService(deviceServiceConnection);
        }
        if (sessionService != null) {
            getActivity().unbindService(sessionServiceConnection);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Only the pairing request code is handled. Without a bound service the call is wrapped in
        // a Runnable, and a later result replaces an earlier unrun one, so only the latest is
        // kept.
        if (requestCode == IntentIntegrator.PAIRING_REQUEST_CODE) {
            if (deviceService != null) {
                PrintScanUtils.handleBarcodeResult(this, requestCode, resultCode, data, pairingDeviceId, deviceService, this);
            } else {
                Log.d("DeviceListFragment", "DeviceService is not active, wait until it is bound...");
                pendingServiceAction = new Runnable() {
                    @Override
                    public void run() {
                        // deviceService is read when the Runnable runs, and by then
                        // loadDevicesIfReady has seen it non-null.
                        PrintScanUtils.handleBarcodeResult(DeviceListFragment.this, requestCode, resultCode, data, pairingDeviceId, deviceService, DeviceListFragment.this);
                    }
                };
            }
        }
    }

    /**
     * Replaces the whole list with the service's list, posts a UI refresh, then calls onListLoaded on
     * the main thread. Exceptions are printed and the call returns null.
     */
    public class ListLoader implements Callable {
        /**
         * Exposes the outer fragment to the task objects that receive this loader.
         */
        public final DeviceListFragment fragment = DeviceListFragment.this;

        @Override
        public Object call() {
            try {
                Log.v("DeviceListFragment", "ListLoader launched.");
                // Spins until a connection callback sets the field. loadDevicesIfReady submits a
                // loader only after both services are set, so normally it does not loop.
                while (deviceService == null) {
                    Log.i("ListLoader", "Waiting for service to bind...");
                }
                List<CanonDevice> list = deviceService.listDevices();
                // The lock makes clear and addAll one step with respect to StatusUpdater, which
                // scans the list under the same lock.
                synchronized (devices) {
                    devices.clear();
                    devices.addAll(list);
                    Log.v("DeviceListFragment", "list size: " + devices.size());
                }
                getActivity().runOnUiThread(new NotifyListChangedTask(this));

                AndroidUtils.runOnMainThread(new ScanDevicesTask(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Pairs one device through the service, either from a URL and token or from scanned barcode
     * data. On success it either returns the id to the calling activity or puts the device at the
     * top of the list. A connection-error task is posted on failure, and the progress dialog is
     * dismissed in every case.
     */
    public class DeviceAdder implements Callable {
        public final DeviceListFragment fragment = DeviceListFragment.this;
        public String url;
        public String authToken;
        public Boolean forwardToDetails;
        public CanonDevice device;
        public BarcodeData barcodeData;

        public DeviceAdder(String url, String authToken, Boolean forwardToDetails) {
            this.url = url;
            this.forwardToDetails = forwardToDetails;
            this.authToken = authToken;
        }
        public DeviceAdder(BarcodeData barcodeData, Boolean forwardToDetails) {
            this.barcodeData = barcodeData;
            this.forwardToDetails = forwardToDetails;
            if (barcodeData != null) {
                // https wins over http. For example, a map holding both gives the https URL; a map
                // holding neither leaves url null.
                this.url = barcodeData.getBaseURLs().containsKey("https") ? barcodeData.getBaseURLs().get("https") : barcodeData.getBaseURLs().get("http");
                this.authToken = barcodeData.getAuthToken();
            }
        }

        @Override
        public Object call() {
            try {
                Log.v("DeviceListFragment", "DeviceStatusUpdater lunched: add new device with url: " + url);

                // Without barcode data, no network name, key type or key is passed to pairDevice.
                if(barcodeData == null){
                    device = deviceService.pairDevice(authToken, url, null, null, null, null);
                }
                else{
                    device = deviceService.pairDevice(authToken, url, null, barcodeData.getSsid(), barcodeData.getKeyType(), barcodeData.getKey());
                }

                if (device != null) {
                    // When forwarding, the list is not touched; returnSelectedDevice finishes the
                    // host activity.
                    if (forwardToDetails) {
                        returnSelectedDevice(DeviceListFragment.this, device.getId());
                    } else {
                        // Index 0 puts the newest device first. Marking it loaded shows its status
                        // icon at once instead of the spinner.
                        devices.add(0, device);
                        loadedDeviceIds.add(device.getId());
                        notifyUi(DeviceListFragment.this, "DeviceAdder");
                    }
                }
            } catch (Exception e) {
                Log.e("DeviceListFragment", "Unable to process device: ", e);
                // The error task is posted to the main looper because this runs on a pool thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new ConnectionErrorTask(this));
            } finally {
                // Runs on success, on a null device and on an exception, so dialog 300 is always
                // dismissed.
                dismissProgress();
            }
            return null;
        }

        public void dismissProgress() {
            Log.v("DeviceListFragment", "the DeviceAdder has finished!");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().dismissDialog(300);
                }
            });
        }
    }



    /**
     * Refreshes one device's status through the service, then swaps in the service's fresh copy
     * for the list entry with the same id and marks it loaded. If the id is no longer in the list,
     * nothing changes and no refresh is posted. Any failure is only logged.
     */
    public class StatusUpdater implements Callable {
        public Long deviceId;

        public StatusUpdater(Long deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public Object call() {
            try {
                Log.v("DeviceListFragment", "DeviceStatusUpdater launched: " + deviceId);
                // The status is refreshed through the service before findDevice reads the device
                // back, so the new copy reflects it.
                deviceService.updateDeviceStatus(deviceId, false);
                CanonDevice device = deviceService.findDevice(deviceId);

                // Held while indexing so ListLoader cannot clear or refill the list during the
                // scan.
                synchronized (devices) {
                    for (int index = 0; index < devices.size(); index++) {
                        if (devices.get(index).getId().equals(device.getId())) {
                            devices.set(index, device);
                            loadedDeviceIds.add(device.getId());
                            Log.v("DeviceListFragment", "DeviceStatusUpdater launched: update device with an id: " + device.getId());

                            notifyUi(DeviceListFragment.this, "DeviceUpdater");
                            // Ids are unique in the list, so the scan stops at the first match.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("DeviceUpdater", "Failed to update device!", e);
            }

            return null;
        }
    }

    /**
     * Deletes the device through the service, optionally with its jobs, then drops matching
     * entries from the list and the loaded set.
     */
    public class DeviceRemover implements Callable {
        public final DeviceListFragment fragment = DeviceListFragment.this;
        public long deviceId;
        public boolean deleteJobs;

        public DeviceRemover(long deviceId, boolean deleteJobs) {
            this.deviceId = deviceId;
            this.deleteJobs = deleteJobs;
        }

        @Override
        public Object call() {
            try {
                deviceService.removeDevice(deviceId, deleteJobs);
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getId().equals(deviceId)) {
                        devices.remove(i);
                        // The long id is boxed to Long here, so it matches the Set<Long> entries.
                        loadedDeviceIds.remove(deviceId);
                        notifyUi(DeviceListFragment.this, "DeviceRemover");
                        // RemoveDeviceTask is handed this remover and runs on the UI thread after
                        // each removal.
                        getActivity().runOnUiThread(new RemoveDeviceTask(this));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

    }

    // Listener interface to notify the activity when something happens with the list.
    public interface DeviceListListener {
        public void onDeviceOpened(long deviceId);

        public void onDevicesChanged();

        public void onListUpdated();

        public void onScanRequested();

        public void onDeviceShareRequested(long deviceId);

        public void onDeviceClicked(long deviceId, View view, Boolean isMultiSelectActive);

        public void onCancel();

        public void removeDevice(long deviceId);

        public void onListLoaded();

        public void onDeviceUpdated(long deviceId);

        public void onDeviceUpdateCancelled();
    }

    /**
     * Builds each row from one device and from the fragment's shared state: loadedDeviceIds,
     * highlightedId and the selected device.
     */
    public class DeviceArrayAdapter extends ArrayAdapter<CanonDevice> {
        public Activity activity;

        public DeviceArrayAdapter(Activity activity, int textViewResourceId, List<CanonDevice> objects) {
            super(activity, textViewResourceId, objects);
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.v("DeviceListFragment", "getView() has been called");
            View v = convertView;
            // A recycled row view is reused; otherwise a new one is inflated without a parent.
            if (v == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                v = inflater.inflate(R.layout.device_list_item, null);
            }
            CanonDevice device = getItem(position);

            if (device != null) {
                TextView txt = (TextView) v.findViewById(R.id.tx_id_printer_name);
                TextView txtLoc = (TextView) v.findViewById(R.id.tx_id_printer_loc);
                TextView selectedText = (TextView) v.findViewById(R.id.DeviceListIconText);
                ImageView img = (ImageView) v.findViewById(R.id.img_fragment_devices_list_stat);
                ProgressBar progBar = (ProgressBar) v.findViewById(R.id.deviceStatusProgress);
                ImageView securityImage = (ImageView)v.findViewById(R.id.DeviceListIcon);

                // A null security flag counts as disabled and picks the second icon resource.
                securityImage.setImageResource((device.getSecurityEnabled() != null && device.getSecurityEnabled()) ? 2131230859 : 2131230858 );
                if(progBar != null) {
                    // Rows show a spinner until their id enters loadedDeviceIds, which happens in
                    // DeviceAdder and StatusUpdater.
                    if(loadedDeviceIds.contains(device.getId()) ){
                        progBar.setVisibility(View.GONE);
                    }
                    else {
                        progBar.setVisibility(View.VISIBLE);
                    }
                }
                if (highlightedId != null) {
                    // Only the row whose id equals highlightedId gets the highlight colour; every
                    // other row is reset to transparent, because recycled views keep their old
                    // background.
                    v.setBackgroundColor((device.getId().equals(highlightedId) ? getResources().getColor(R.color.bright_foreground_disabled_holo_dark) : getResources().getColor(R.color.transparent)));
                } else {
                    v.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                if (img != null) {
                        if (loadedDeviceIds.contains(device.getId())) {
                            img.setVisibility(View.VISIBLE);
                            // The online or offline drawable follows the device's alive flag, and
                            // it is shown only once the status is loaded.
                            img.setImageResource(device.getAlive() ? android.R.drawable.presence_online : android.R.drawable.presence_offline);
                        }
                        else {
                            //Only show if the device is loaded.
                            img.setVisibility(View.GONE);
                        }
                    }
                if (txt != null) {
                    txt.setText(device.getName());
                }
                if (selectedText != null) {
                    // getSelectedDeviceId queries the service on every row and returns 0 when
                    // nothing is selected, so the label then matches only a device whose id is 0.
                    if (device.getId().equals(getSelectedDeviceId())) {
                        selectedText.setVisibility(View.VISIBLE);
                    } else {
                        selectedText.setVisibility(View.GONE);
                    }
                }
                if (txtLoc != null) {
                    txtLoc.setText(device.getLocation());
                }

            }

            return v;
        }
    }

    /**
     * Connecting stores the service and tries to load. Disconnecting clears the field, so
     * onActivityResult defers and onDestroy skips this unbind.
     */
    public ServiceConnection deviceServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DeviceService.DeviceBinder deviceBinder = (DeviceService.DeviceBinder) binder;
            deviceService = deviceBinder.getService();
            loadDevicesIfReady(DeviceListFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            deviceService = null;
        }
    };

    /**
     * Mirrors the device connection. Whichever service connects second makes loadDevicesIfReady
     * start the load, and each reconnection starts another load.
     */
    public ServiceConnection sessionServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            SessionService.SessionBinder sessionBinder = (SessionService.SessionBinder) binder;
            sessionService = sessionBinder.getService();
            loadDevicesIfReady(DeviceListFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sessionService = null;
        }
    };

    /**
     * Returns 0 rather than null when the service has no selected device.
     */
    public Long getSelectedDeviceId() {
        CanonDevice device = deviceService.getSelectedDevice();
        if (device != null) {
            return device.getId();
        } else {
            return 0l;
        }
    }



    /**
     * Lowers the update flag and tells the activity that the device set changed.
     */
    public void onPairingFinished(long deviceId) {
        pairingInProgress = false;
        listener.onDevicesChanged();
    }


    /*
        UI Update section
     */

    public static void notifyUi(DeviceListFragment listFragment, String logLabel) {
        // Static so the pool tasks can call it with the fragment. The label is passed to
        // NotifyDataSetChangedTask, which runs on the UI thread.
        listFragment.getActivity().runOnUiThread(new NotifyDataSetChangedTask(listFragment, logLabel));
    }

    /**
     * Does nothing until both services are bound. After that it loads the list, then runs and
     * clears any barcode action deferred by onActivityResult.
     */
    public static void loadDevicesIfReady(DeviceListFragment listFragment) {
        if (listFragment.deviceService != null && listFragment.sessionService != null) {
            ListLoader listLoader = listFragment.new ListLoader();

            executor.submit(listLoader);
            if (listFragment.pendingServiceAction != null) {
                AndroidUtils.runOnMainThread(listFragment.pendingServiceAction);
                listFragment.pendingServiceAction = null;
            }
        }
    }

    /**
     * A detached fragment has no activity, so no dialog is shown. The negative button has no
     * listener and just closes the dialog.
     */
    public final void showDeleteConfirmation(Long id) {
        final Context context = getActivity();
        if (context != null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            final View checkboxView = inflater.inflate(R.layout.fragment_checkbox_barcode, null);
            final CheckBox deleteCheckbox = (CheckBox) checkboxView.findViewById(R.id.cb_barcode_deleteJobs);

            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.attention)
                    .setMessage(R.string.mydevices_sure_delete)
                    .setView(checkboxView)
                    .setPositiveButton(R.string.yes, new ConfirmDeleteListener(this, id, deleteCheckbox))
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    /**
     * Puts the id in the result intent as RESULT_OK and finishes the host activity. DeviceAdder
     * uses it when forwardToDetails is set.
     */
    public static void returnSelectedDevice(DeviceListFragment listFragment, Long deviceId){
        Log.v("BarcodeScannerActivity", "Selected id: " + deviceId);
        Intent intent = new Intent();
        intent.putExtra("DEVICE_SELECTED_ID_EXTRA", deviceId);
        listFragment.getActivity().setResult(Activity.RESULT_OK, intent);
        listFragment.getActivity().finish();
    }

    /**
     * Spaces in the event name become underscores. For example, "Share Device" would be logged as
     * "Share_Device".
     */
    public final void logAnalyticsEvent(Context context, String event, String activity, String action){
        Bundle bundle = new Bundle();
        bundle.putString("activity", activity);
        bundle.putString("action", action);
        FirebaseAnalytics.getInstance(context).logEvent(event.replaceAll(" ", "_"), bundle);
    }

    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        // Retaining the instance keeps the fields, adapter and pool tasks' target across
        // configuration changes.
        setRetainInstance(true);
        Log.v("device list fragment", "onCreate has been called");
        // A retained instance already holds pairingDeviceId, so the bundle is read only while it
        // is still zero.
        if (pairingDeviceId == 0 && savedInstanceState != null) {
            if (savedInstanceState.containsKey("PAIRING_DEVICE_ID")) {
                pairingDeviceId = savedInstanceState.getLong("PAIRING_DEVICE_ID");
            }
        }
    }

    public void setHighlightedId(final Long id){
        highlightedId = id;
        // invalidateViews makes visible rows call getView again, which repaints the backgrounds.
        // This needs onCreateView to have set listView.
        listView.invalidateViews();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the device list gets this menu. Its items get ids 0 to n-1 in array order, which
        // are the cases in onContextItemSelected.
        if (v.getId() == R.id.lv_device_list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String deviceName = devices.get(info.position).getName();
            menu.setHeaderTitle(deviceName);
            String[] menuItems = getResources().getStringArray(R.array.barcode_printer_list_menu);
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only a positive id is stored, which matches the zero check in onCreate.
        if (pairingDeviceId > 0) {
            outState.putLong("PAIRING_DEVICE_ID", pairingDeviceId);
        }
    }

    /**
     * Changes the device objects held by the adapter in place and refreshes once for each matching
     * row.
     */
    public final void setDeviceAlive(long deviceId, boolean alive) {
        if (deviceAdapter != null) {
            for (int i =0; i<deviceAdapter.getCount(); i++) {
                CanonDevice device = deviceAdapter.getItem(i);
                // getId() is unboxed and compared with the primitive id, so this is a numeric
                // comparison.
                if (device.getId() == deviceId) {
                    device.setAlive(alive);
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
