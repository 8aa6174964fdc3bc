package com.fenrovex.cusa.meapmobile.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.apache.commons.lang3.StringUtils;

import app.eula.ToolbarActivity;
import app.pairing.util.AndroidUtils;
import app.pairing.util.PrintScanUtils;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.BadJobException;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.DeviceInfoStaleException;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.DeviceLockedException;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.SessionExpiredException;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.database.Capability;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequest;
import com.fenrovex.cusa.meapmobile.android.fragments.DeviceLoginFragment;
import com.fenrovex.cusa.meapmobile.android.fragments.JobOptionsFragment;
import com.fenrovex.cusa.meapmobile.android.fragments.NetworkCheckFragment;
import com.fenrovex.cusa.meapmobile.android.fragments.RequestFragment;
import com.fenrovex.cusa.meapmobile.android.util.PermissionsUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity encapsulating the entirety of the Scan workflow. This includes device selection, the
 * scan options/requirements screen, and initiation of the scan process using {@link RequestFragment}.
 */
public class ScanActivity extends ToolbarActivity implements DeviceLoginFragment.DeviceSelectionListener
    , JobOptionsFragment.OnDeviceSelectedListener, RequestFragment.Callback {

    public FragmentManager fragmentManager;

    /**
     * For tracking analytics
     */
    public FirebaseAnalytics analytics;

    /**
     * The network listener fragment
     */
    public NetworkCheckFragment networkCheckFragment;

    /**
     * Device login fragment
     */
    public DeviceLoginFragment deviceLoginFragment;

    /**
     * Job options (scan requirements) fragment
     */
    public JobOptionsFragment jobOptionsFragment;

    /**
     * Request fragment that performs the scan itself
     */
    public RequestFragment requestFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();

        // Firebase analytics
        analytics = FirebaseAnalytics.getInstance(this);

        // These tags must match the ones used when the fragments are added below; a mismatch would
        // build and add a second instance each time the activity is recreated.
        networkCheckFragment = (NetworkCheckFragment)fragmentManager.findFragmentByTag("networkCheckFragment");
        deviceLoginFragment = (DeviceLoginFragment)fragmentManager.findFragmentByTag("DEVICE_LOGIN_FRAGMENT");
        jobOptionsFragment = (JobOptionsFragment)fragmentManager.findFragmentByTag("JOB_OPTIONS_FRAGMENT");
        requestFragment = (RequestFragment)fragmentManager.findFragmentByTag("requestFragment");

        // Only newly created fragments get setRetainInstance(true); fragments found under their tag are reused as
        // they are.
        if (networkCheckFragment == null) {
            networkCheckFragment = new NetworkCheckFragment();
            networkCheckFragment.setRetainInstance(true);
        }

        if (deviceLoginFragment == null) {
            deviceLoginFragment = new DeviceLoginFragment();
            deviceLoginFragment.setRetainInstance(true);
        }

        if (jobOptionsFragment == null) {
            jobOptionsFragment = new JobOptionsFragment();
            jobOptionsFragment.setRetainInstance(true);
        }

        // The request fragment gets its own transaction, committed before the one that adds the
        // other three.
        if (requestFragment == null) {
            requestFragment = new RequestFragment();
            requestFragment.setRetainInstance(true);

            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.add(requestFragment, "requestFragment");
            tx.commit();
        } else if (requestFragment.isDetached()) {
            // Re-attach the retained request fragment
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.attach(requestFragment);
            tx.commit();
        }

        // Tell device lookup which login mode we're in
        deviceLoginFragment.mode = 2;

        // Scan job type
        jobOptionsFragment.jobType = 1;

        // All three remaining additions go into this one transaction, committed together at the
        // end; only the options fragment is placed in R.id.scanMainArea.
        FragmentTransaction tx = fragmentManager.beginTransaction();

        if (!networkCheckFragment.isAdded()) {
            tx.add(networkCheckFragment, "networkCheckFragment");
        }

        if (!deviceLoginFragment.isAdded()) {
            tx.add(deviceLoginFragment, "DEVICE_LOGIN_FRAGMENT");
        }

        if (!jobOptionsFragment.isAdded()) {
            tx.replace(R.id.scanMainArea, jobOptionsFragment, "JOB_OPTIONS_FRAGMENT");
        }

        tx.commit();

        // If we've already picked a device, ask for the storage permission now
        if ((deviceLoginFragment.device != null) && !PermissionsUtil.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
            // Request the permission---if Android decides we don't already have it,
            // this popup will show.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.print_scan_dialog, menu);
        // Okay stays disabled until the login fragment sets capabilitiesShown, so the scan path
        // below can't be reached from the menu before then.
        menu.findItem(R.id.okay).setEnabled(deviceLoginFragment.capabilitiesShown);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case android.R.id.home: {

                // CLEAR_TOP brings back an existing HomeActivity in the task instead of stacking a
                // new one on top of this screen.
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;

            }
            case R.id.okay: {
                // Okay does nothing unless the options fragment is registered under its tag; the
                // tap is still consumed.
                if (fragmentManager.findFragmentByTag("JOB_OPTIONS_FRAGMENT") != null) {
                    // If we don't already have the permission, the user has
                    // to accept the permission and then hit Scan again.
                    if (PermissionsUtil.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                        // buildScanRequest may give null, in which case startScan returns without
                        // logging or showing anything.
                        startScan(jobOptionsFragment.buildScanRequest());
                    } else if (!PermissionsUtil.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                        // Request the permission---if Android decides we don't already have it,
                        // this popup will show.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
                    }
                }
                return true;
            }
            case R.id.cancel: {
                finish();
                return true;
            }
            case R.id.update_device_action : {
                deviceLoginFragment.startUpdateTask();
                return true;
            }
            default : {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * For tracking scans
     * @param name the name of the scan event that occurred.
     * @param scanCategory category of scan activity
     * @param scanAction action performed on scan
     */
    public final void logScanEvent(String name, String scanCategory, String scanAction) {
        // Log the event name along with its activity and action
        Bundle params = new Bundle();
        // The category and action keep their spaces; only the event name has spaces turned into
        // underscores, e.g. "Scan Failed" becomes "Scan_Failed".
        params.putString("activity", scanCategory);
        params.putString("action", scanAction);
        analytics.logEvent(name.replaceAll(" ","_"), params);
    }

    /**
     * Called with a selected device; hands it to the job options screen.
     * @param device the selected device
     */
    @Override
    public void onDeviceSelected(CanonDevice device) {
        // The device is set before showUnsupportedMessage so the view reads the new device.
        jobOptionsFragment.unsupportedDevice = device;
        jobOptionsFragment.showUnsupportedMessage();
        invalidateOptionsMenu();
    }

    /**
     * Called when the user clicks the device select button
     */
    @Override
    public void onDeviceButtonClicked()
    {
        deviceLoginFragment.openDeviceList();
    }

    /**
     * Called when a device and its capabilities are ready
     * @param device the selected device
     * @param capabilities the capability list of that device
     */
    @Override
    public void onDeviceReady(CanonDevice device, Map<String, List<Capability>> capabilities) {

        // The status is cleared before the recheck so it reflects the newly ready device, not an
        // earlier one.
        if (networkCheckFragment != null) {
            // Reset the network status and recheck
            networkCheckFragment.networkChecked = false;
            networkCheckFragment.checkNetwork();
        }

        jobOptionsFragment.setDevice(device, capabilities);
        invalidateOptionsMenu();

    }

    /**
     * Called when the scan request finishes
     */
    @Override
    public void onFinished()
    {
        // Finishing here means Back from the list doesn't return to the finished scan screen.
        Intent intent = new Intent(this, ScanListActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Collate scan request arguments, do a quick save location check, and perform the scan
     * @param scanRequest the scan request object
     */
    public void startScan(ScanRequest scanRequest) {
        // A null request is dropped quietly: no analytics event, no dialog.
        if (scanRequest == null) {
            return;
        }

        try {
            // Log it!
            logScanEvent("Start_Scan", "Start Scan", "Scan");

            // Fill in save location
            resolveSaveLocation(scanRequest);
            // The save location is resolved first, so the task gets the final display name and
            // saved URI; if resolving throws, no task is created.
            requestFragment.scanTask = requestFragment.new ScanTask();
            requestFragment.scanTask.execute(scanRequest);
        } catch (IOException e) {
            // This catch has to stay before the general one so filesystem errors get their own
            // message; both paths log "Scan_Failed".
            Log.e("ScanActivity", "Local error creating scan request: ",  e);

            logScanEvent("Scan_Failed", "Start Scan", "Scan");

            AndroidUtils.showErrorDialog(this,
                    R.string.scan_request_error_title,
                    R.string.local_filesystem_error,
                    null);
        } catch (Exception e) {
            Log.e("ScanActivity", "Error creating scan request: ",  e);

            logScanEvent("Scan_Failed", "Start Scan", "Scan");

            AndroidUtils.showErrorDialog(this,
                    R.string.scan_request_error_title,
                    R.string.scan_request_error_body,
                    null);
        }
    }

    /**
     * Changes the request in place: fills in an empty display name, may add an extension, and
     * always sets the saved URI. Only "image/jpg" (any case) goes to the pictures directory; every
     * other type, "image/jpeg" included, goes to Downloads. A null MIME type throws here.
     */
    public final void resolveSaveLocation(ScanRequest scanRequest) throws FileNotFoundException
    {

        File saveLocation = null;

        // JPEGs get a timestamped name if none was given and go into the pictures directory
        if (scanRequest.getMimeType().equalsIgnoreCase("image/jpg")) {
            if (StringUtils.isBlank(scanRequest.getDisplayName())) {
                scanRequest.setDisplayName(AndroidUtils.createTimestampedName());
            }
            saveLocation = new File(AndroidUtils.getCanonPicturesDirectory(), scanRequest.getDisplayName());
        } else {
            // Check if we've given a name---if not, create one and save to the Downloads folder
            if (StringUtils.isBlank(scanRequest.getDisplayName())) {
                scanRequest.setDisplayName(PrintScanUtils.getScanFileName(scanRequest));
            } else {
                // A name was given; append the file extension if it's missing.
                String extension = PrintScanUtils.extensionForMimeType(scanRequest.getMimeType());
                if (StringUtils.isNotBlank(scanRequest.getDisplayName())) {
                    // This is a "contains" test, not an ends-with test: if the extension is
                    // ".pdf", "MyScan" becomes "MyScan.pdf", but "a.pdf.old" is left as is.
                    if (!scanRequest.getDisplayName().toLowerCase(Locale.US).contains(extension)) {
                        scanRequest.setDisplayName(scanRequest.getDisplayName() + extension);
                    }
                }
            }
            saveLocation = new File(AndroidUtils.getDownloadsDirectory(this), scanRequest.getDisplayName());
        }
        // Built from the final name, so it includes any name or extension change made above.
        scanRequest.setSavedUri(Uri.fromFile(saveLocation).toString());
    }

    @Override
    public void onError(Exception e) {

        int errorTitle = R.string.dialog_title_error;
        int errorMsg = R.string.scan_error;

        // Session expiry and stale device info return early with no dialog, leaving the follow-up
        // to the login fragment; locked and bad-job errors only change the message.
        if (e instanceof SessionExpiredException) {
            Log.e("ScanActivity", "Our session is expired; prompting user for update...");
            // Prompt the user for the password
            deviceLoginFragment.showSecurityDialog();
            return;
        } else if (e instanceof DeviceInfoStaleException) {
            Log.e("ScanActivity", "Device info is out of date, refreshing...");
            deviceLoginFragment.startUpdateTask();
            return;
        } else if (e instanceof DeviceLockedException) {
            Log.e("ScanActivity", "Unauthorized: Device is locked or scanning has been disabled.", e);
            errorMsg = R.string.scan_locked_error;
        } else if (e instanceof BadJobException) {
            errorMsg = R.string.database_error;
        } else {
            Log.e("ScanActivity", "Unrecoverable error performing scan: ", e);
        }

        // The title is the same for every case; only the message varies.
        AndroidUtils.showAlertDialog(this, errorTitle, errorMsg);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // 99 is the code used in both permission requests above; all three places must change
            // together.
            case 99:
                // An empty result, which Android sends when the request is interrupted, starts no
                // scan and shows nothing.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Granting starts the scan straight away from the current options, so the
                        // user doesn't have to press Scan again.
                        startScan(jobOptionsFragment.buildScanRequest());
                    } else {
                        Toast.makeText(this, getResources().getText(R.string.permissionDenied), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        analytics.setCurrentScreen(this, "Scan Screen", null);

    }
}
