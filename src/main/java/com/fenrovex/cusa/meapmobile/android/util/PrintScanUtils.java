package com.fenrovex.cusa.meapmobile.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.barcode.BarcodeData;
import com.fenrovex.cusa.meapmobile.android.client.HttpException;
import com.fenrovex.cusa.meapmobile.android.client.print.PrintOptions;
import com.fenrovex.cusa.meapmobile.android.client.scan.ScanOptions;
import com.fenrovex.cusa.meapmobile.android.client.service.DeviceService;
import com.fenrovex.cusa.meapmobile.android.client.service.PrintStatusService;
import com.fenrovex.cusa.meapmobile.android.client.service.ScanStatusService;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.DeviceInfoStaleException;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.MeapMobileException;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.SessionExpiredException;
import com.fenrovex.cusa.meapmobile.android.client.session.Session;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionClient;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequest;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequest;
import com.fenrovex.cusa.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

/**
 * General utilities for interacting with the print scan details.
 *
 */
public class PrintScanUtils {
    /**
     * Callbacks for a pairing attempt, each given the id of the device being paired. Cancelling
     * the security-code dialog or the task's progress dialog reports onDevicePairingCancelled.
     */
    public interface DevicePairingListener {
        public void onDevicePairingCancelled(long deviceId);
        public void onDevicePairingComplete(long deviceId);
        public void onDevicePairingFailed(long deviceId);
    }

    /**
     * This class will lookup a device, refresh its information, and report to the listener
     * whether pairing is required.
     *
     */
    public static class UpdateDeviceTask extends ModalAsyncTask<Long, Void, Boolean> {
        private DeviceService deviceService;
        private DeviceUpdateListener listener;
        private CanonDevice device;
        private boolean promptForPairing = false;
        /**
         * A null or empty argument list means the selected device. Otherwise only the first id is
         * used and any further ids are ignored.
         */
        @Override
        public Boolean doInBackground(Long... deviceIds) {
            try {
                if(deviceIds == null || deviceIds.length == 0) {
                    device = deviceService.getSelectedDevice();
                }
                else {
                    device = deviceService.findDevice(deviceIds[0].longValue());
                }
                // Returns TRUE only when a device was found and refreshDevice completed without
                // throwing. A missing device logs and returns FALSE.
                if(device != null) {
                    deviceService.refreshDevice(device.getId());
                    return Boolean.TRUE;
                }
                Log.e("UpdateDeviceTask", "No device selected or invalid device id selected for update.");
                return Boolean.FALSE;
            }
            catch(SessionExpiredException see) {
                // An expired session is the one failure that asks for re-pairing. onPostExecute
                // reads this flag to choose onDevicePairingRequired over onDeviceUpdateFailed.
                promptForPairing = true;
            }
            catch(Exception e) {
                Log.e("UpdateDeviceTask", "Error updating device information: ", e);
            }
            return Boolean.FALSE;
        }
        @Override
        public void onPostExecute(Boolean updated) {
            super.onPostExecute(updated);
            if(updated) {
                if(device != null) {
                    listener.onDeviceUpdateComplete(device.getId());
                }
            }
            else {
                if(promptForPairing) {
                    listener.onDevicePairingRequired(device.getId());
                }
                else {
                    // -1 stands for a device that was not found.
                    listener.onDeviceUpdateFailed(device != null ? device.getId() : -1);
                }
            }
        }
        public UpdateDeviceTask(Context context, DeviceService deviceService, final DeviceUpdateListener listener) {
            // Cancelling the connecting dialog reports onDeviceUpdateCancelled instead of a
            // completion or failure callback.
            super(context, R.string.dialog_connecting_title, R.string.dialog_connection_message, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    listener.onDeviceUpdateCancelled();
                }
            });
            this.deviceService = deviceService;
            this.listener = listener;
        }
    }

    public interface DeviceUpdateListener {
        public void onDevicePairingRequired(long deviceId);
        public void onDeviceUpdateCancelled();
        public void onDeviceUpdateComplete(long deviceId);
        public void onDeviceUpdateFailed(long deviceId);
    }
    
    
    /**
     * Re-pairs a stored device using an auth token from a barcode or a typed security code, then
     * refreshes its capabilities. Reports completion only if both steps succeed.
     */
    public static class DevicePairingTask extends ModalAsyncTask<Void, Void, Boolean> {
        private String authToken;
        private DeviceService deviceService;
        private DevicePairingListener listener;
        private long deviceId;
        /**
         * 
         * Constructor for this class.
         * @param context
         * @param authToken
         */
        public DevicePairingTask(Context context, DeviceService deviceService, String authToken, final long deviceId, final DevicePairingListener listener) {
            super(context, R.string.dialog_connecting_title, R.string.dialog_connection_message, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    listener.onDevicePairingCancelled(deviceId);
                }
            });
            this.authToken = authToken;
            this.deviceService = deviceService;
            this.listener = listener;
            this.deviceId = deviceId;
        }
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Ids below 1 count as unset, so the task fails without looking up the device.
                if(deviceId < 1) {
                    return Boolean.FALSE;
                }
                CanonDevice device = deviceService.findDevice(deviceId);
                if(device != null) {
                    Log.i("DevicePairingTask", "Reestablishing pairing with device " + device.getId());
                    // Pairing runs before the capability update. An exception from either call is
                    // caught below and reported as a pairing failure.
                    deviceService.createSession(device, authToken, true);
                    Log.i("DevicePairingTask", "Updating capabilities for device " + device.getId());
                    deviceService.updateDeviceStatus(device.getId(), true);
                    return Boolean.TRUE;
                }
                else {
                    return Boolean.FALSE;
                }
            }
            catch(Exception e) {
                Log.e("DevicePairingTask", "Error pairing or updating device: ", e);
            }
            return Boolean.FALSE;
        }
        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result) {
                listener.onDevicePairingComplete(deviceId);
            }
            else {
                listener.onDevicePairingFailed(deviceId);
            }
        }
    }
    
    /**
     * Shared source of the random session values generated in setRequestCredentials when security
     * is off.
     */
    private static SecureRandom sRand = new SecureRandom();
    
    /**
     * Given a request with a set savedUri that represents a temp file location,
     * this will extract the files from inside the tar and return a List of path to
     * the extracted scan pages.
     * 
     * @param scanRequest
     * @return List of extracted file paths
     */
    public static List<String> extractImagesFromTar(ScanRequest scanRequest) throws IOException {
        // The saved URI's scheme-specific part names a directory. The archive is read from
        // "download.tar" inside it, and pages are written into the same directory.
        List<String> output = new ArrayList<String>();
        String tarFilePath = Uri.parse(scanRequest.getSavedUri()).getSchemeSpecificPart();
        tarFilePath = tarFilePath + "/download.tar";
        File dstDir = new File(Uri.parse(scanRequest.getSavedUri()).getSchemeSpecificPart());
        TarInputStream tis = new TarInputStream(new FileInputStream(tarFilePath));
        TarEntry entry;
        FileOutputStream fos = null;
        // Page counter starting at 1. The first page gets no suffix and later pages get "-2",
        // "-3", and so on. For a display name "scan", three entries give scan.jpg, scan-2.jpg and
        // scan-3.jpg.
        int i = 1;
        if (!dstDir.exists()) {
            if(!dstDir.mkdirs()) {
                Log.e("PrintScanUtils", "The target directory doesn't exist for some reason...");
            }
        }
        try {
            while ((entry = tis.getNextEntry()) != null) {
                Log.i("PrintScanUtils", "Extracting image " + entry.getName() + " from " + tarFilePath);
                String baseFileName =  "";
                if(StringUtils.isNotEmpty(scanRequest.getDisplayName())) {
                    baseFileName = scanRequest.getDisplayName();
                } else {
                    // With no display name, the base name is fetched again for every entry, not
                    // once per archive.
                    baseFileName = AndroidUtils.getCanonTempFileName();
                }                
                String fileName;
                if (i > 1) {
                    // Every entry is saved with a ".jpg" extension, whatever its name inside the
                    // archive.
                    fileName = baseFileName + "-" + i + ".jpg";
                } else {
                    fileName = baseFileName + ".jpg";
                }                
                i++;
                File outFile = new File(dstDir, fileName);
                fos = new FileOutputStream(outFile);
                IOUtils.copy(tis, fos);
                fos.flush();
                fos.close();
                output.add(outFile.getAbsolutePath());
            }
            Log.i("PrintScanUtils", "Done extracting files...");
            return output;
        } catch (IOException ioe) {
            // On a read or write error, every file in the target directory is deleted, not only
            // the pages written by this call. The directory is then removed and the exception
            // rethrown, so callers get either the full list or an exception.
            Log.e("PrintScanUtils", "Error extracting tar file: " + tarFilePath, ioe);
            Log.d("PrintScanUtils", "Cleaning up extracted files...");
            if(dstDir.exists() && dstDir.isDirectory()) {
                File[] files = dstDir.listFiles();
                for(File f : files) {
                	f.delete();
                }
            }
            dstDir.delete();
            throw ioe;
        } finally {
            // Runs on success and on failure, so the archive is always closed and deleted once
            // extraction has been attempted.
            IOUtils.closeQuietly(fos);
            if (tis != null) {
                tis.close();
            }
            File tarFile = new File(tarFilePath);
            if (tarFile.exists()) {
                tarFile.delete();
            }
        }
    }
    
    /**
     * This method will create a session if required. A session is only
     * created when the device's api version is "1.0".
     * @param device The device needing the session created
     * @param credentials The credentials of the device
     * @throws DeviceInfoStaleException Thrown if the we received an unauthorized response from the device indicating the AuthToken is wrong
     * @throws MeapMobileException Thrown for any other exception on actual creating of the session
     */
    public static void createSessionIfNecessary(CanonDevice device, SessionCredentials credentials) throws DeviceInfoStaleException, MeapMobileException {
        // Only API version "1.0", compared case-insensitively, needs an explicit session. For any
        // other version this method returns without contacting the device.
        if("1.0".equalsIgnoreCase(device.getApiVersion())) {
            
            //create a session
            try {
                Session session = new Session();
                session.setCredentials(credentials);
                SessionClient client = new SessionClient(device.getRootUrl(), credentials);
                client.createSession(session);
            } catch (HttpException e) {
                // A 401 means the stored auth token is rejected. It is turned into
                // DeviceInfoStaleException so the caller can force a new pairing. Every other HTTP
                // error is wrapped in MeapMobileException.
                if(e.getErrorCode() == 401) {
                    //throw this so that a new pairing can be forced
                    throw new DeviceInfoStaleException();
                }
                throw new MeapMobileException(e);
            }
            
        }
    }
    
    /**
     * Creates a new file name for a scan based on the individual settings in the scanRequest.
     * 
     * @param scanRequest
     * @return The name of the generated string for this scan request
     */
    public static String generateScanFileName(ScanRequest scanRequest) {
        // Throws IllegalArgumentException for a MIME type that getExtensionFromMimeType does not
        // map.
        String fileName = AndroidUtils.getCanonTempFileName();
        return fileName + getExtensionFromMimeType(scanRequest.getMimeType());
    }
    
    /**
     * Maps a mime type to a common file extension.
     * @param mimeType
     * @return the file extension as a string include the '.'
     */
    public static String getExtensionFromMimeType(String mimeType) {
        // Only these exact strings are matched, ignoring case. Any other value, including null,
        // reaches the exception at the end. For example, "image/jpeg" does not match "image/jpg".
        if ("application/pdf".equalsIgnoreCase(mimeType)) {
            return ".pdf";
        } else if("text/plain".equalsIgnoreCase(mimeType)) {
            return ".txt";
        } else if("image/tiff".equalsIgnoreCase(mimeType)) {
            return ".tiff";
        } else if("image/jpg".equalsIgnoreCase(mimeType)) {
            return ".jpg";
        } else if("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equalsIgnoreCase(mimeType)) {
        	return ".docx";
        } else if("application/vnd.openxmlformats-officedocument.presentationml.presentation".equalsIgnoreCase(mimeType)) {
        	return ".pptx";
        } else if("application/vnd.ms-xpsdocument".equalsIgnoreCase(mimeType)) {
        	return ".xps";
        } else if("application/tar".equalsIgnoreCase(mimeType)) {
            return ".tar";
         
        } else {
            throw new IllegalArgumentException("Don't know this MIME type");
        }
    }
    
    /**
     * Creates a new options instance from the contents of the print request.
     * 
     * @param request
     * @return new options object with relevant data
     */
    public static PrintOptions getPrintOptionsFromRequest(PrintRequest request) {
        // Copies only these six settings. Any other PrintOptions field keeps its default.
        PrintOptions options = new PrintOptions();
        options.setNumberOfCopies(request.getNumberOfCopies());
        options.setPlex(request.getPlex());
        options.setColorMode(request.getColorMode());
        options.setPageOrdering(request.getPageOrdering());
        options.setHolePunchMode(request.getHolePunchMode());
        options.setStapleMode(request.getStapleMode());
        return options;
    }
    
    /**
     * Creates a new options instance from the contents of the scan request
     * 
     * @param request
     * @return new options object with relevant data
     */
    public static ScanOptions getScanOptionsFromRequest(ScanRequest request) {
        ScanOptions options = new ScanOptions();
        options.setMimeType(request.getMimeType());
        options.setPageSize(request.getPageSize());
        options.setResolution(request.getResolution());
        options.setColorMode(request.getColorMode());
        options.setPlex(request.getPlex());
        return options;
    }
    
    /**
     * Check if print status service is running
     * 
     * @param context
     * @return boolean showing if service is running or not
     */
    public static boolean isPrintStatusServiceRunning(Context context) {
    	return AndroidUtils.isServiceRunning(context, PrintStatusService.class);
    }
    
    /**
     * Check if scan status service is running
     * 
     * @param context
     * @return boolean showing if service is running or not
     */
    public static boolean isScanStatusServiceRunning(Context context) {
    	return AndroidUtils.isServiceRunning(context, ScanStatusService.class);
    }
    
    /**
     * Returns true if the device's api version is not "1.0" and the device
     * has security enabled.
     * 
     * @param device
     * @return if security should be used
     */
    public static boolean isSecurityEnabled(CanonDevice device) {
        // API version "1.0" never uses security, whatever the device flag says. A null flag counts
        // as disabled.
        if("1.0".equalsIgnoreCase(device.getApiVersion())) {
            return false;
        }
        if((device.getSecurityEnabled() != null) && (device.getSecurityEnabled())) {
            return true;
        }
        return false;
    }
    
    /**
     * Handles the result of a barcode scan for device pairing and starts the
     * pairing task when a valid auth token was read.
     */
    public static void onPairingScanResult(Object source, int requestCode, int resultCode, Intent data, final long deviceId, DeviceService deviceService, final DevicePairingListener listener) {
        // Results with any other request code are ignored without touching source or data.
        if (requestCode == IntentIntegrator.PAIRING_REQUEST_CODE) {
            BarcodeData barcodeData = AndroidUtils.getBarcodeData(requestCode, resultCode, data);
            
            final Activity activity;
            if (source instanceof Activity) {
                activity = (Activity) source;
            } else if (source instanceof Fragment) {
                activity = ((Fragment) source).getActivity();
            } else {
                // The source type is checked before the barcode is inspected, so a bad source
                // throws even when the scan was valid.
                throw new IllegalArgumentException("You must pass in either an activity or a fragment!");
            }
            
            // Pairing starts only with barcode data, a positive device id and a non-empty token.
            // Otherwise an alert is shown, and its button does nothing further.
            if ((barcodeData != null) && (deviceId > 0) && StringUtils.isNotEmpty(barcodeData.getAuthToken())) {
                // create device pairing task
                DevicePairingTask task = new DevicePairingTask(activity, deviceService, barcodeData.getAuthToken(), deviceId, listener);
                task.execute();
            }
            else {
                AndroidUtils.showAlert(activity, R.string.invalid_barcode_title, R.string.invalid_barcode_body, new DialogInterface.OnClickListener() {          
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        }
    }
    
    /**
     * An unknown id shows no dialog and calls no listener method. A null selectedDeviceId throws
     * on unboxing.
     */
    public static void pairDevice(Object source, DeviceService deviceService, final DevicePairingListener listener, Long selectedDeviceId) {
        CanonDevice device = deviceService.findDevice(selectedDeviceId.longValue());
        if(device != null) {
            showPromptForPairingDialog(source, deviceService, device, listener);
        }
    }
    
    /**
     * This method will handle updating the device from the REST API
     * @param context The context requesting the refresh
     * @param deviceService
     * @param listener
     * @param deviceId The id of the CanonDevice object to update. If none is given this will utilize the selected device.
     */
    public static void refreshDevice(Context context, DeviceService deviceService, DeviceUpdateListener listener, Long... deviceId) {
        // When deviceId is left empty, the task refreshes the currently selected device.
        UpdateDeviceTask task = new UpdateDeviceTask(context, deviceService, listener);
        task.execute(deviceId);
    }

    /**
     * Utility method for setting up a request. If the CanonDevice in the request has security enabled
     * it will use the values gathered from the barcode pairing. Otherwise, it will
     * generate a new set of random values for the session but the device will not be registered.
     * 
     * @param requestObject Either a PrintRequest or a ScanRequest
     */
    public static void setRequestCredentials(Object requestObject) {
        // Objects that are neither a PrintRequest nor a ScanRequest are left untouched. A null
        // security flag counts as disabled.
        if(requestObject instanceof PrintRequest) {
            PrintRequest request = (PrintRequest)requestObject;
            String clientId, password;
            //check if we should use security
            if(request.getCanonDevice().getSecurityEnabled() != null && 
                    request.getCanonDevice().getSecurityEnabled()) {
                //Use the values from the device
                clientId = request.getCanonDevice().getAuthToken();
                password = request.getCanonDevice().getPassword();
            }
            else {
                // The session values are random longs written as decimal strings, so they may be
                // negative, for example "-1834". They are stored on the request and not on the
                // device.
                clientId = "" + sRand.nextLong();
                password = "" + sRand.nextLong();
            }
            request.setAuthToken(clientId);
            request.setSessionPassword(password);
        }
        else if(requestObject instanceof ScanRequest) {
            ScanRequest request = (ScanRequest)requestObject;
            String clientId, password;
            //check if we should use security
            if(request.getCanonDevice().getSecurityEnabled() != null && 
                    request.getCanonDevice().getSecurityEnabled()) {
                //Use the values from the device
                clientId = request.getCanonDevice().getAuthToken();
                password = request.getCanonDevice().getPassword();
            }
            else {
                clientId = "" + sRand.nextLong();
                password = "" + sRand.nextLong();
            }
            request.setAuthToken(clientId);
            request.setSessionPassword(password);
        }
    }
    
    /**
     * Asks for a security code for theDevice. Both back-cancel and the Cancel button report
     * onDevicePairingCancelled.
     */
    private static void showPromptForPairingDialog(final Object fragmentOrActivity, final DeviceService service, final CanonDevice theDevice, final DevicePairingListener listener) {
        // prompt for the security code
        final Activity activity;
        if (fragmentOrActivity instanceof Activity) {
            activity = (Activity) fragmentOrActivity;
        } else if (fragmentOrActivity instanceof Fragment) {
            activity = ((Fragment) fragmentOrActivity).getActivity();
        } else {
            throw new IllegalArgumentException("You must pass in an activity or a fragment!");
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.security_enabled);
        
        builder.setMessage(activity.getResources().getString(R.string.scan_barcode_prompt, theDevice.getName()));
        
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_security_dialog, null);
        builder.setView(dialogView);           
        
        final EditText input = (EditText) dialogView.findViewById(R.id.securityCodeField);
        
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {          
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onDevicePairingCancelled(theDevice.getId());
            }
        });
        // The barcode button appears only on devices with a camera. Without one, the typed code is
        // the only path.
        if (AndroidUtils.hasCamera(activity)) {
            builder.setNeutralButton(R.string.scan_barcode,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (fragmentOrActivity instanceof Activity) {
                        AndroidUtils.launchBarcodeScanner((Activity) fragmentOrActivity, true);
                    } else {
                        AndroidUtils.launchBarcodeScanner((Fragment) fragmentOrActivity, true);
                    }
                }
            });
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {          
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty code shows an alert, and dismissing that alert builds and shows a fresh
                // prompt.
                if (StringUtils.isEmpty(input.getText().toString())) {
                    AndroidUtils.showAlert(activity, R.string.invalid_security_code_title, R.string.invalid_security_code_body, new DialogInterface.OnClickListener() {          
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // shows again
                            showPromptForPairingDialog(fragmentOrActivity, service, theDevice, listener);
                        }
                    });
                    
                } else {
                    /**
                    * This is a fail-safe to ensure that the soft-keyboard does not remain open
                    * after the dialog is closed
                    */
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    
                	// Whitespace-normalized and upper-cased with Locale.US so the device language
                	// cannot alter the letters, such as the Turkish dotted i. The result is used
                	// as the auth token.
                	String barcodeSerialNumber = StringUtils.normalizeSpace(input.getText().toString()).toUpperCase(Locale.US);
                	DevicePairingTask task = new DevicePairingTask(activity, service, barcodeSerialNumber, theDevice.getId(), listener);
                    task.execute();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {          
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDevicePairingCancelled(theDevice.getId());
            }
        });
        builder.show();
    }
	
	/**
	 * A valid request has an auth token, a session password, a device with at least one of its two
	 * root URLs, and a job id. Null fields fail rather than throw.
	 */
	public static boolean validatePrintRequest(PrintRequest request) {
		if(request == null) { return false; }
		else if(!StringUtils.isNotEmpty(request.getAuthToken())) { return false; }
        else if(!StringUtils.isNotEmpty(request.getSessionPassword())) { return false; }
		else if(request.getCanonDevice() == null) { return false; }
		else if(!StringUtils.isNotEmpty(request.getCanonDevice().getRootUrl()) && !StringUtils.isNotEmpty(request.getCanonDevice().getRootUrlAlt())) { return false; }
		else if(!StringUtils.isNotEmpty(request.getJobId())) { return false; }
		else { return true; }
	}

    /**
     * Applies the same rules as validatePrintRequest, to a scan request.
     */
    public static boolean validateScanRequest(ScanRequest request) {
        if(request == null) { return false; }
        else if(!StringUtils.isNotEmpty(request.getAuthToken())) { return false; }
        else if(!StringUtils.isNotEmpty(request.getSessionPassword())) { return false; }
        else if(request.getCanonDevice() == null) { return false; }
        else if(!StringUtils.isNotEmpty(request.getCanonDevice().getRootUrl()) && !StringUtils.isNotEmpty(request.getCanonDevice().getRootUrlAlt())) { return false; }
        else if(!StringUtils.isNotEmpty(request.getJobId())) { return false; }
        else { return true; }
    }
}
