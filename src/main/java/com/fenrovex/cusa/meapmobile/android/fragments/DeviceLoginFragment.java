/*
 * Runs device selection, pairing and capability loading, then hands the selected device and its
 * capability map to the host activity, which must implement DeviceSelectionListener. onResume()
 * and checkSelectedDevice() decide the next step. It may be asking for a device, prompting for a
 * security code or barcode, refreshing the device, or delivering capabilities now or once the
 * fragment is resumed. PairingTask and UpdateDeviceTask do DeviceManager work in the background
 * behind a progress dialog. When they finish, they go back into checkSelectedDevice() or show an
 * error dialog. All steps share state through the public fields: device, capabilities, the pending
 * flags, the current dialog and the running task references. Only scanError and badScan survive
 * fragment recreation.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.apache.commons.lang3.StringUtils;

import app.device.DeviceManager;
import app.pairing.util.AndroidUtils;
import app.request.callbacks.DeviceLoginFinishListener;
import app.request.callbacks.DeviceLoginRefreshTask;
import app.request.callbacks.DeviceLoginRetryListener;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.DeviceListActivity;
import com.fenrovex.cusa.meapmobile.android.barcode.BarcodeData;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.SessionExpiredException;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.database.Capability;
import com.fenrovex.cusa.meapmobile.android.database.CapabilityMappingHelper;
import com.fenrovex.cusa.meapmobile.android.database.DaoSession;
import com.fenrovex.cusa.zxing.integration.android.IntentIntegrator;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment that contains logic for handling the pairing and capability-retrieval of the device.
 */
public class DeviceLoginFragment extends Fragment {

    private static final String TAG = "DeviceLoginFragment";
    // 1 = print, 2 = scan
    public int mode = 1;

    /**
     * The device being worked on. onAttach(), checkSelectedDevice() and PairingTask (from its
     * background thread) set it from the manager's current selection.
     */
    public CanonDevice device;
    public DeviceManager deviceManager;
    /**
     * Capability lists keyed by string, loaded in checkSelectedDevice(). It is null when the
     * stored record for the device ID is missing, and deliverDevice() sends nothing while it is
     * null or empty.
     */
    public Map<String, List<Capability>> capabilities;
    /**
     * Set by checkSelectedDevice() when delivery or a refresh has to wait because the fragment is
     * not resumed. onResume() clears whichever flag it acts on.
     */
    public boolean capabilitiesPending = false;
    public boolean deviceCheckPending = false;
    /**
     * Set true when deliverDevice() hands capabilities over, and reset to false each time a
     * refresh task is posted.
     */
    public boolean capabilitiesShown = false;
    /**
     * Set when a scanned barcode gave no auth token. While set, showSecurityDialog() shows the
     * invalid-barcode alert in place of the code prompt, and the alert's OK button clears it.
     */
    public boolean scanError = false;
    public boolean badScan = false;

    /**
     * The security prompt or error alert currently in use. While it is non-null, onResume() shows
     * the security dialog again. Buttons that leave the screen or start pairing clear it.
     */
    public Dialog dialog = null;
    public ProgressDialog progressDialog = null;
    /**
     * Each task reference is non-null from creation until its onPostExecute() clears it.
     * onResume() shows the progress dialog while either one is set, and onDestroy() cancels both.
     */
    public PairingTask pairingTask = null;
    public UpdateDeviceTask updateTask = null;

    /**
     * Listener interface that is used to communicate with owner.
     */
    public interface DeviceSelectionListener {

        public void onDeviceSelected(CanonDevice device);

        /**
         * Called by deliverDevice() on the UI thread, only when the capability map is non-null and
         * non-empty.
         */
        public void onDeviceReady(CanonDevice device, Map<String, List<Capability>> capabilities);
    }

    /**
     * Results come from two sources: the barcode scanner and the device list. Any request code
     * other than the scanner's is treated as a device-list result; openDeviceList() uses 0. A
     * scanner result that is not RESULT_OK does nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Barcode scanner request code
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == DeviceListActivity.RESULT_OK) {
                // Now that they have scanned a barcode, pair immediately with the device
                BarcodeData barcodeData = AndroidUtils.parseBarcodeResult(requestCode, resultCode, intent);
                if (barcodeData != null && barcodeData.getAuthToken() != null) {
                    // The scanned auth token is used directly as the pairing code, with no
                    // trimming or uppercasing.
                    pairingTask = new PairingTask(barcodeData.getAuthToken());
                    pairingTask.execute();
                } else {
                    // Nothing is shown at this point. The flag takes effect the next time
                    // showSecurityDialog() runs.
                    scanError = true;
                }
            }
        } else {
            // The selection is stored only on RESULT_OK, but checkSelectedDevice() runs below
            // either way. Leaving the list without choosing therefore re-checks the previous
            // selection.
            if (resultCode == DeviceListActivity.RESULT_OK) {
                if (intent.hasExtra("DEVICE_SELECTED_ID_EXTRA")) {
                    long deviceId = intent.getLongExtra("DEVICE_SELECTED_ID_EXTRA", 0);
                    // Without a manager, this returns before checkSelectedDevice(), which reads
                    // from deviceManager.
                    if (deviceManager == null)
                        return;
                    CanonDevice selectedDevice = deviceManager.getDevice(deviceId);
                    if (selectedDevice != null) {
                        // commit() writes synchronously, so the new ID is stored before
                        // checkSelectedDevice() runs below.
                        deviceManager.preferences.edit().putLong("SELECTED_DEVICE_ID", deviceId).commit();
                    } else {
                        // An ID the manager cannot find throws instead of silently keeping the old
                        // selection.
                        throw new IllegalArgumentException("Unknown device ID: " + deviceId);
                    }
                }
            }
            checkSelectedDevice();
        }
    }

    /**
     * Fills deviceManager and device only when they are still null, so values assigned before
     * attachment are kept.
     */
    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance(activity);
        }
        if (device == null) {
            device = deviceManager.getSelectedDevice();
        }
    }

    /**
     * Cancelled AsyncTasks get onCancelled() in place of onPostExecute(), so neither task touches
     * dialogs once the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pairingTask != null) {
            pairingTask.cancel(true);
        }
        if (updateTask != null) {
            updateTask.cancel(true);
        }
    }    

    /**
     * Only one branch runs per resume. The order is: deliver pending capabilities, then a deferred
     * refresh, then re-show a dialog, then show progress for a running task, and otherwise
     * re-check the device.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (capabilitiesPending) {
            // Capabilities were retrieved earlier, deliver them now
            capabilitiesPending = false;
            deliverDevice();
        } else if (deviceCheckPending) {
            // Device check was deferred, refresh the device now
            deviceCheckPending = false;
            if (device != null) {
                capabilitiesShown = false;
                // The refresh task receives this fragment and is posted to the main thread.
                AndroidUtils.runOnMainThread(new DeviceLoginRefreshTask(this));
            }
        } else if (dialog != null) {
            // Re-show the dialog
            showSecurityDialog();
        } else if (pairingTask != null || updateTask != null) {
            // We were in the middle of pairing or updating, show the progress dialog
            Log.e(TAG, "Re-creating progress dialog");
            // The running task's onPostExecute() later dismisses whatever progressDialog holds,
            // including this new one.
            showProgressDialog();
        } else {
            // Need to verify our capabilities are good
            checkSelectedDevice();
        }
    }

    /**
     * If no device is selected, asks the user to pick one; the retry and finish listeners get this
     * fragment. Otherwise it checks pairing credentials, then support for the current mode, then
     * loads the stored capabilities. The first failing check shows a prompt or starts a refresh
     * and returns early.
     */
    public final void checkSelectedDevice() {
        device = deviceManager.getSelectedDevice();
        if (device == null) {
            AndroidUtils.showConfirmDialog(getActivity(), R.string.alert_title_select_device,
                R.string.alert_select_device,
                new DeviceLoginRetryListener(this), new DeviceLoginFinishListener(this));
        } else {
            // Check if pairing is needed, if device requires it!
            if (device.getSecurityEnabled() != null && device.getSecurityEnabled()) {
                // Security-enabled devices show the code prompt unless both the auth token and the
                // password pass StringUtils.isNotBlank. The prompt is also skipped while a pairing task
                // exists, so no second prompt opens over a pairing already running.
                if (!(StringUtils.isNotBlank(device.getAuthToken()) && StringUtils.isNotBlank(device.getPassword()))
                        && pairingTask == null) {
                    // Returning here defers all capability checks until pairing completes and
                    // PairingTask calls this method again.
                    showSecurityDialog();
                    return;
                }
            }
            // A null Boolean counts as unsupported. Mode 1 needs supportsPrint true and mode 2
            // needs supportsScan true; any other mode value always leads to a refresh. Example:
            // mode 2 with supportsScan null refreshes the device.
            if (device == null || !(mode == 1
                    ? device.getSupportsPrint() != null && device.getSupportsPrint()
                    : mode == 2 && device.getSupportsScan() != null && device.getSupportsScan())) {
                // Device is null or has no supported capabilities, get caps
                if (isResumed()) {
                    if (device != null) {
                        capabilitiesShown = false;
                        AndroidUtils.runOnMainThread(new DeviceLoginRefreshTask(this));
                    }
                } else {
                    // onResume() picks this flag up and starts the refresh then.
                    deviceCheckPending = true;
                }
                return;
            }
            // We have a valid device and capabilities, let's notify who is listening
            long deviceId = device.getId();
            DaoSession daoSession = deviceManager.daoSession;
            CanonDevice storedDevice;
            // The lookup holds the session lock alone. The capability load below locks the stored
            // record first and then the session, always in that order.
            synchronized (daoSession) {
                storedDevice = deviceManager.getDevice(deviceId);
            }
            if (storedDevice == null) {
                // A missing stored record leaves capabilities null, so deliverDevice() below will
                // not notify the listener.
                capabilities = null;
            } else {
                synchronized (storedDevice) {
                    synchronized (deviceManager.daoSession) {
                        capabilities = CapabilityMappingHelper.getAllCapabilities(deviceManager.daoSession, deviceId);
                    }
                }
            }
            if (isResumed()) {
                deliverDevice();
            } else {
                // onResume() picks this flag up and delivers the capabilities then.
                capabilitiesPending = true;
            }
        }
    }

    /**
     * The extra asks the list to return the chosen device ID. Request code 0 routes the result to
     * the non-scanner branch of onActivityResult().
     */
    public void openDeviceList() {
        Intent intent = new Intent(getActivity(), DeviceListActivity.class);
        intent.putExtra("DEVICE_SELECTED_RETURN_BOOLEAN_EXTRA", true);
        startActivityForResult(intent, 0);
    }

    /**
     * Any earlier dialog is dismissed first, so only one is referenced at a time; errors while
     * dismissing are ignored. The dialog cannot be cancelled by touch or back, so it stays up
     * until a task's onPostExecute() dismisses it.
     */
    public final void showProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ignore) {}
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getResources().getString(R.string.dialog_connecting_title));
        progressDialog.setMessage(getResources().getString(R.string.dialog_connection_message)); 
        progressDialog.setCanceledOnTouchOutside(false); 
        progressDialog.setCancelable(false); 
        progressDialog.show();
    }

    /**
     * The runnable reads device and capabilities when it runs, not when it is posted. It casts the
     * host activity to DeviceSelectionListener.
     */
    public final void deliverDevice() {
        if (capabilities != null && !capabilities.isEmpty()) {
            capabilitiesShown = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeviceSelectionListener listener = (DeviceSelectionListener) getActivity();
                    listener.onDeviceReady(device, capabilities);
                }
            });
        }
    }

    /**
     * Replaces any previous reference. onPreExecute() then shows the progress dialog.
     */
    public void startUpdateTask() {
        updateTask = new UpdateDeviceTask();
        updateTask.execute();
    }

    /**
     * Raw AsyncTask whose result is a Boolean carried as Object: true when the refresh step
     * completed, false on any exception.
     */
    public class UpdateDeviceTask extends AsyncTask {
        public boolean sessionExpired = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        /**
         * Returns true even when no device is selected, since that case is only logged. A
         * SessionExpiredException sets sessionExpired and returns false, and other exceptions are
         * logged and return false.
         */
        @Override
        public Object doInBackground(Object... args) {
            try {
                CanonDevice device = deviceManager.getSelectedDevice();
                if (device != null) {
                    deviceManager.refreshDevice(device.getId());
                } else {
                    Log.e("UpdateDeviceTask", "No device is selected...");
                }
                return true;
            } catch (SessionExpiredException e) {
                sessionExpired = true;
            } catch (Exception ex) {
                Log.e("UpdateDeviceTask", "Error updating device information: ", ex);
            }
            return false;
        }

        @Override
        public void onPostExecute(Object o) {
            // updateTask is cleared before the resumed check, so a later onResume() does not
            // recreate the progress dialog. When not resumed, the outcome is dropped without any
            // dialog.
            super.onPostExecute((Boolean) o);
            // Dismiss progress dialog, we are done
            updateTask = null;
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ignore) {}
            if (isResumed()) {
                if ((Boolean) o) {
                    // Update done, re-check capabilities
                    checkSelectedDevice();
                    AndroidUtils.showErrorDialog(getActivity(), R.string.device_updated, R.string.device_update_done, null);
                } else {
                    // An expired session leads back to the code prompt so the device can be paired
                    // again, not to the generic refresh error.
                    if (sessionExpired) {
                        // Session expired, let's prompt and re-pair device
                        showSecurityDialog();
                    } else {
                        AndroidUtils.showErrorDialog(getActivity(), R.string.dialog_title_error, R.string.refresh_failed, null);
                    }
                }
            }
        }
    }
    
    /**
     * Offers cancel (finish the activity), retry (the security prompt again), or choosing another
     * device. Dismissing by back also finishes the activity.
     */
    public final void showPairingFailedDialog() {
        // Build an alert dialog to error up the problem
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.connection_failed_title);
        builder.setMessage(R.string.pairing_failed);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                badScan = false;
                getActivity().finish();
            }
        });
        builder.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                badScan = false;
                showSecurityDialog();
            }
        });
        builder.setPositiveButton(R.string.select_device_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                badScan = false;
                openDeviceList();
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                badScan = false;
                getActivity().finish();
            }
        });
        // badScan is set before the dialog opens, and every button and cancel clears it. It is
        // saved in onSaveInstanceState(), so a recreated fragment shows this dialog again from
        // showSecurityDialog().
        badScan = true;
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Pairs using either a scanned auth token or a code typed into the security prompt.
     */
    public class PairingTask extends AsyncTask {

        public String pairingCode;

        public PairingTask(String pairingCode) {
            this.pairingCode = pairingCode;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        /**
         * If the fragment has no device yet, the manager's current selection is used and stored in
         * the device field. Pairing creates a session with the code and then updates the device
         * status; any exception in either step returns false.
         */
        @Override
        public Object doInBackground(Object... params) {
            try {
                if (device == null) {
                    device = deviceManager.getSelectedDevice();
                    if (device == null) {
                        Log.e("DevicePairingTask", "No device selected...cannot pair!");
                        return false;
                    }
                }
                Log.i("DevicePairingTask", "Reestablishing pairing with device " + device.getId());
                deviceManager.createSession(device, this.pairingCode, true);
                Log.i("DevicePairingTask", "Updating capabilities for device " + device.getId());
                deviceManager.updateDeviceStatus(device.getId(), true);
                // Return TRUE, we are done, and capabilities
                // should be set accordingly for this device
                return true;
            } catch (Exception ex) {
                Log.e("DevicePairingTask", "Error pairing or updating device: ", ex);
            }
            return false;
        }

        @Override
        public void onPostExecute(Object o) {
            // pairingTask is cleared first, which lets checkSelectedDevice() show the security
            // prompt again. When not resumed, the outcome is not shown.
            super.onPostExecute((Boolean) o);
            // Dismiss progress dialog, we are done
            pairingTask = null;
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception ignore) {}
            if (isResumed()) {
                if ((Boolean) o) {
                    // Pairing succeeded, re-check capabilities
                    checkSelectedDevice();
                    AndroidUtils.showErrorDialog(getActivity(), R.string.device_updated, R.string.device_update_done, null);
                } else {
                    // Pairing failed, forget the stored credentials
                    device.setAuthToken(null);
                    device.setPassword(null);
                    showPairingFailedDialog();
                }
            }
        }
    }

    /**
     * The current dialog is dismissed and cleared only if it is showing. Then exactly one of three
     * dialogs opens: the invalid-barcode alert when scanError is set, the pairing-failed dialog
     * when badScan is set, or the code prompt.
     */
    public void showSecurityDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception ignore) {}
        if (scanError) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.invalid_barcode_title);
            builder.setMessage(R.string.invalid_barcode_body);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    scanError = false;
                    checkSelectedDevice();
                }
            });
            dialog = builder.create();
            dialog.show();
        } else if (badScan) {
            showPairingFailedDialog();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.security_enabled);
            // The prompt text is formatted with the device name, so device must be non-null here.
            builder.setMessage(DeviceLoginFragment.this.getResources().getString(R.string.scan_barcode_prompt, device.getName()));

            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View view = inflater.inflate(R.layout.fragment_security_dialog, null);
            builder.setView(view);
            final EditText codeField = (EditText) view.findViewById(R.id.securityCodeField);

            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    getActivity().finish();
                }
            });
            builder.setNegativeButton(R.string.select_device_button, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    openDeviceList();
                    // The reference is cleared so onResume() does not re-show this dialog on return.
                    DeviceLoginFragment.this.dialog = null;
                }
            });
            // The scan option appears only when the device has a camera. The scanner's result
            // returns through onActivityResult() under the scanner request code.
            if (AndroidUtils.hasCamera(getActivity())) {
                // Offer barcode scanning only where it is available
                builder.setNeutralButton(R.string.scan_barcode, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AndroidUtils.startCameraCaptureForFragment(DeviceLoginFragment.this, false);
                        // The reference is cleared so onResume() does not re-show this dialog after the
                        // scanner returns.
                        DeviceLoginFragment.this.dialog = null;
                    }
                });
            }
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Input rejected by StringUtils.isBlank shows an alert, and dismissing it reopens
                    // the prompt.
                    if (StringUtils.isBlank(codeField.getText().toString())) {
                        // The alert's button clears the dialog reference before reopening the
                        // prompt, so showSecurityDialog() starts from a fresh state.
                        AndroidUtils.showErrorDialog(getActivity(), R.string.invalid_security_code_title,
                            R.string.invalid_security_code_body,
                            new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                DeviceLoginFragment.this.dialog = null;
                                showSecurityDialog();
                            }

                        });
                    } else {
                        // Hide the keyboard and start pairing
                        getActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        // Trimmed and uppercased with the US locale, so the result does not depend
                        // on the phone's language. Example: " ab12 " becomes "AB12".
                        String pairCode = StringUtils.trim(codeField.getText().toString()).toUpperCase(
                            Locale.US);
                        // Our code is pretty good as-is, send it to the pairing task
                        pairingTask = new PairingTask(pairCode);
                        pairingTask.execute();
                        // The reference is cleared so onResume() shows progress for the pairing instead
                        // of this prompt.
                        DeviceLoginFragment.this.dialog = null;
                    }
                }
            });
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Restores only the two scan flags. Every other field starts from its default in a recreated
     * fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            scanError = savedInstanceState.getBoolean("scanError");
            badScan = savedInstanceState.getBoolean("badScan");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only these two flags are written, matching what onCreate() reads back under the same
        // keys.
        outState.putBoolean("scanError", scanError);
        outState.putBoolean("badScan", badScan);
    }

}
