package app.pairing.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
import com.fenrovex.cusa.meapmobile.android.fragments.DeviceListFragment;

import app.request.callbacks.DeleteDeviceListener;
import app.request.callbacks.DeviceListCancelListener;
import app.request.callbacks.DeviceListDismissListener;
import app.request.callbacks.DeviceListNegativeListener;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides common functionality used by both the scan and print job services.
 */
public class PrintScanUtils {
	
	/**
	 * Source of the auth tokens and session passwords generated for devices without security enabled.
	 */
	public static SecureRandom random = new SecureRandom();
	
	public static interface DeviceListCallback {}
	
	public static interface UpdateResultListener {}
	
	/**
	 * Only devices reporting API version "1.0", in any case, get the session posted; for every
	 * other version this method does nothing. A 401 from the device becomes
	 * DeviceInfoStaleException, and any other HTTP error is wrapped in MeapMobileException.
	 */
	public static void sendSessionCredentials(final CanonDevice device, 
			final SessionCredentials sessionCredentials) throws DeviceInfoStaleException, MeapMobileException {
		
		if("1.0".equalsIgnoreCase(device.getApiVersion())) {
			try {
				Session session = new Session();
				session.setCredentials(sessionCredentials);
				
				new SessionClient(device.getRootUrl(), sessionCredentials).createSession(session);
			} catch(HttpException e) {
				if(e.errorCode == 401) {
					throw new DeviceInfoStaleException();
				} else {
					throw new MeapMobileException(e);
				}
			}
		}
		
	}
	
	/**
	 * This method extracts the contents of the tar file.  The tar file is assumed to be named download.tar
	 * inside the target directory of the scan request.
	 * @param request the current scan request for which the tar file needs to be extracted
	 * @return a list of absolute file paths where the extracted files are located.
	 * @exception IOException an error occurred reading or extracting the file.
	 */
	public static List<String> extractScanTar(final ScanRequest request) throws IOException {
		List<String> extractedTargets = new ArrayList<String>();
		// The scheme-specific part of the saved URI is used as the target directory, and the tar
		// is read from download.tar inside it.
		String scanFilePath = Uri.parse(request.getSavedUri()).getSchemeSpecificPart();
		String scanTarPath = scanFilePath + "/download.tar";
		final File scanFile = new File(Uri.parse(request.getSavedUri()).getSchemeSpecificPart());
    	TarInputStream is = new TarInputStream(new FileInputStream(scanTarPath));
    	OutputStream os = null;
    	
    	// download.tar is opened inside this directory just above, so reaching this point normally
    	// means the directory already exists. A failed mkdirs is only logged.
    	if(!scanFile.exists()) {
			if(!scanFile.mkdirs()) {
				Log.e("PrintScanUtils", "The target directory doesn't exist for some reason...");
			}
		}
    	
    	try {
	    	TarEntry entry = null;
	    	int i = 0;
	    	while((entry = is.getNextEntry()) != null) {
	    		Log.i("PrintScanUtils", "Extracting image " + entry.getName() + " from " + scanTarPath);
	    		i++;
	    		
	    		// This is evaluated once per entry, so without a display name each image gets its
	    		// own timestamped name.
	    		final String targetName = StringUtils.isNotEmpty(request.getDisplayName()) ? request.getDisplayName() : AndroidUtils.createTimestampedName();
	    		// The first entry keeps the bare name and later ones get their position appended,
	    		// so a display name of "Invoice" with three entries yields Invoice.jpg,
	    		// Invoice-2.jpg and Invoice-3.jpg. Every entry is written as .jpg whatever its
	    		// name inside the tar.
	    		final String scanImageName = (i > 1) ? targetName + "-" + i + ".jpg" : targetName + ".jpg";
	    		
		    	final File targetImage = new File(scanFile, scanImageName);
	    		os = new FileOutputStream(targetImage);
	    		
	    		IOUtils.copy(is, os);
	    		os.flush();
	    		os.close();
	    		
		    	extractedTargets.add(targetImage.getAbsolutePath());
	    	}
	    	
	    	Log.i("PrintScanUtils", "Done extracting files...");
    	} catch (IOException e) {
    		Log.e("PrintScanUtils", "Error extracting tar file: " + scanTarPath, e);
    		// Let's clean up what we did here and re-throw our exception...
    		Log.d("PrintScanUtils", "Cleaning up extracted files...");
    		
    		// Cleanup removes every file in the target directory, not only the images written by
    		// this call, and then the directory itself, before the original exception is rethrown.
    		if(scanFile.exists() && scanFile.isDirectory()) {
    			for(final File f : scanFile.listFiles()) {
    				f.delete();
    			}
    		}
    		
    		scanFile.delete();
    		
    		throw e;
    	} finally {
    		IOUtils.closeQuietly(os);
    		is.close();
			
			// Runs on success and failure alike. The tar may already be gone here, because the
			// cleanup above deletes it along with the other files in the directory, so the delete
			// is guarded by an exists check.
			File tar = new File(scanTarPath);
			if(tar.exists()) {
				tar.delete();
			}
    	}
		
		return extractedTargets;
	}
	
	/**
	 * Throws like extensionForMimeType when the request's MIME type is not one of the listed ones.
	 */
	public static String getScanFileName(final ScanRequest request) {
		return AndroidUtils.createTimestampedName() + extensionForMimeType(request.getMimeType());
	}
	
	/**
	 * Matching is exact apart from case, so any other type, including image/jpeg or null, throws
	 * IllegalArgumentException.
	 */
	public static String extensionForMimeType(final String mimeType) {
		if("application/pdf".equalsIgnoreCase(mimeType)) {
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
	
	public static PrintOptions toPrintOptions(final PrintRequest request) {
		PrintOptions printOptions = new PrintOptions();
		printOptions.setNumberOfCopies(request.getNumberOfCopies());
		printOptions.setPlex(request.getPlex());
		printOptions.setColorMode(request.getColorMode());
		printOptions.setPageOrdering(request.getPageOrdering());
		printOptions.setHolePunchMode(request.getHolePunchMode());
		printOptions.setStapleMode(request.getStapleMode());
		return printOptions;
	}
	
	public static ScanOptions toScanOptions(final ScanRequest request) {
		ScanOptions scanOptions = new ScanOptions();
		scanOptions.setMimeType(request.getMimeType());
		scanOptions.setPageSize(request.getPageSize());
		scanOptions.setResolution(request.getResolution());
		scanOptions.setColorMode(request.getColorMode());
		scanOptions.setPlex(request.getPlex());
		return scanOptions;
	}
	
	public static boolean isPrintServiceRunning(final Context context) {
		return AndroidUtils.isServiceRunning(context, PrintStatusService.class);
	}
	
	public static boolean isScanServiceRunning(final Context context) {
		return AndroidUtils.isServiceRunning(context, ScanStatusService.class);
	}
	
	/**
	 * Version "1.0" devices never need a code, and a null security flag counts as disabled.
	 */
	public static boolean requiresSecurityCode(final CanonDevice device) {
		return !"1.0".equalsIgnoreCase(device.getApiVersion()) 
				&& device.getSecurityEnabled() != null 
				&& device.getSecurityEnabled();
	}
	
	/**
	 * Results with any other request code are ignored. The host is checked before the barcode, so
	 * a host that is neither an Activity nor a Fragment throws even when the barcode is bad.
	 */
	public static void handleBarcodeResult(final Object host, final int requestCode, final int resultCode, 
			final Intent data, final long deviceId, final DeviceService deviceService, final DeviceListCallback callback) {
		// Request code of the barcode scanner result
		if(requestCode == 49375) {
			BarcodeData barcodeData = AndroidUtils.parseBarcodeResult(requestCode, resultCode, data);
			
			// Now that we're done, let's determine what activity to show our connecting dialog in
			Activity activity = null;
			
			if(host instanceof Activity) {
				activity = (Activity) host;
			} else if(host instanceof Fragment) {
				activity = ((Fragment) host).getActivity();
			} else {
				throw new IllegalArgumentException("You must pass in either an activity or a fragment!");
			}
			
			// Pairing needs parsed data, a positive device id and a non-empty auth token. Anything
			// else only shows the invalid-barcode dialog.
			if(barcodeData != null && deviceId > 0 && StringUtils.isNotEmpty(barcodeData.getAuthToken())) {
				// We'll kick off a task to deal with pairing and capability detection with the specified
				// auth token.
				DevicePairingTask pairingTask = new DevicePairingTask(activity, deviceService, barcodeData.getAuthToken(), deviceId, callback);
				
				pairingTask.execute();
			} else {
				// We will throw up a dialog that the auth key or device id were invalid
				AndroidUtils.showErrorDialog(activity, R.string.invalid_barcode_title, R.string.invalid_barcode_body, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing...
					}
				});
			}
		}
	}
	
	/**
	 * An id with no stored device is ignored without any feedback.
	 */
	public static void pairDeviceById(final Object host, final DeviceService deviceService, final DeviceListCallback callback, final Long deviceId) {
		final CanonDevice unfinishedDevice = deviceService.findDevice(deviceId);
		if(unfinishedDevice != null) {
			showSecurityCodeDialog(host, deviceService, unfinishedDevice, callback);
		}
	}
	
	
	/**
	 * The task only reads the first id. With none given it refreshes the currently selected
	 * device.
	 */
	public static void updateDevices(final Context context, final DeviceService deviceService, final UpdateResultListener listener, final Long... deviceId) {
		UpdateDeviceTask task = new UpdateDeviceTask(context, deviceService, listener);
		task.execute(deviceId);
	}
	
	/**
	 * Requests of any other type are left unchanged, and the request's device must be non-null.
	 * With security on, the device's stored token and password are copied. Otherwise both come
	 * from random longs turned into text, so they can be negative, for example "-1794024961".
	 */
	public static void prepareSessionCredentials(final Object request) {
		if(request instanceof PrintRequest) {
			PrintRequest printRequest = (PrintRequest) request;
			if(printRequest.getCanonDevice().getSecurityEnabled() != null 
					&& printRequest.getCanonDevice().getSecurityEnabled()) {
				// The authToken is the one that was passed to us by the device itself, and we'll just use the 
				// password that the user typed in here...
				printRequest.setAuthToken(printRequest.getCanonDevice().getAuthToken());
				printRequest.setSessionPassword(printRequest.getCanonDevice().getPassword());
			} else {
				// Gotta create the authToken and password ourselves...
				printRequest.setAuthToken(app.util.StringUtils.startBuilder("").append(random.nextLong()).toString());
				printRequest.setSessionPassword("" + random.nextLong());
			}
		} else if(request instanceof ScanRequest){
			ScanRequest scanRequest = (ScanRequest) request;
			if(scanRequest.getCanonDevice().getSecurityEnabled() != null 
					&& scanRequest.getCanonDevice().getSecurityEnabled()) {
				// The authToken is the one that was passed to us by the device itself, and we'll just use the 
				// password that the user typed in here...
				scanRequest.setAuthToken(scanRequest.getCanonDevice().getAuthToken());
				scanRequest.setSessionPassword(scanRequest.getCanonDevice().getPassword());
			} else {
				// Gotta create the authToken and password ourselves...
				scanRequest.setAuthToken(app.util.StringUtils.startBuilder("").append(random.nextLong()).toString());
				scanRequest.setSessionPassword("" + random.nextLong());
			}
		}
	}
	
	/**
	 * Its listener must be a DeviceListFragment, because the cancel handler and onPostExecute cast
	 * it without checking.
	 */
	public static class UpdateDeviceTask extends ProgressTask<Long, Void, Boolean> {
		
		public DeviceService deviceService;
		public UpdateResultListener listener;
		public CanonDevice device;
		public boolean sessionExpired = false;
		
		public UpdateDeviceTask(final Context context, final DeviceService deviceService, final UpdateResultListener listener) {
			super(context, R.string.dialog_connecting_title, R.string.dialog_connection_message, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					DeviceListFragment fragment = (DeviceListFragment) listener;
					fragment.pairingInProgress = false;
					fragment.listener.onDeviceUpdateCancelled();
				}
			});
			this.deviceService = deviceService;
			this.listener = listener;
		}

		@Override
		public Boolean doInBackground(final Long... params) {
			try {
				CanonDevice selectedDevice = null;
				// Only the first id is used and any further ids are ignored.
				if(params != null && params.length != 0) {
					selectedDevice = deviceService.findDevice(params[0]);
				} else {
					selectedDevice = deviceService.getSelectedDevice();
				}
				
				// The device is stored before the refresh so onPostExecute can still read it when
				// the refresh throws SessionExpiredException.
				this.device = selectedDevice;
				
				if(selectedDevice != null) {
					this.deviceService.refreshDevice(this.device.getId());
					return true;
				} else {
					Log.e("UpdateDeviceTask", "No device selected or invalid device id selected for update.");
					return false;
				}
				
			} catch(SessionExpiredException e) {
				sessionExpired = true;
			} catch(Exception e) {
				Log.e("UpdateDeviceTask", "Error updating device information: ", e);
			}
			
			return false;
		}
		
		@Override
		public void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			
			if(result) {
				if(this.device != null) {
					// Tell the fragment validation passed, but just show a dialog...
					DeviceListFragment fragment = (DeviceListFragment) listener;
					long deviceId = this.device.getId();
					fragment.setDeviceAlive(deviceId, true);
					AndroidUtils.showErrorDialog(fragment.getActivity(), R.string.device_updated, R.string.device_update_done_short, new DeviceListCancelListener(fragment));
					fragment.listener.onDeviceUpdated(deviceId);
				}
			} else if(sessionExpired) {
				// Tell the fragment it needs to re-pair!
				DeviceListFragment fragment = (DeviceListFragment) listener;
				long deviceId = this.device.getId();
				Log.e("DeviceListFragment", "Session information expired, requires re-pairing...");
				fragment.pairingDeviceId = deviceId;
				fragment.pairingInProgress = true;
				PrintScanUtils.pairDeviceById(fragment, fragment.deviceService, fragment, deviceId);
			} else {
				// Tell the fragment capability detection failed... With no device found there is no
				// row to mark, and only the dialog shows.
				DeviceListFragment fragment = (DeviceListFragment) listener;
				if(this.device != null) {
					fragment.setDeviceAlive(this.device.getId(), false);
				}
				AndroidUtils.showErrorDialog(fragment.getActivity(), R.string.dialog_title_error, R.string.refresh_failed, new DeviceListNegativeListener(fragment));
			}
		}
	}
	
	/**
	 * This class is used to represent a device pairing and starts up the session
	 * with a background task.
	 */
	public static class DevicePairingTask extends ProgressTask<Void, Void, Boolean> {
		
		public String securityCode;
		public DeviceService service;
		public DeviceListCallback callback;
		public long deviceId;

		/**
		 * Returns false, without throwing, for an id below 1, an unknown device or any exception.
		 * The session is created before the capabilities are updated.
		 */
		@Override
		public Boolean doInBackground(Void... params) {
			try {
				if(deviceId >= 1) {
					CanonDevice device = service.findDevice(deviceId);
					
					if(device != null) {
						Log.i("DevicePairingTask", "Reestablishing pairing with device " + device.getId());
						service.createSession(device, securityCode, true);
						
						Log.i("DevicePairingTask", "Updating capabilities for device " + device.getId());
						service.updateDeviceStatus(device.getId(), true);
						return true;
					}
				}
			} catch(Exception e) {
				Log.e("DevicePairingTask", "Error pairing or updating device: ", e);
			}
			
			return false;
		}
		
		@Override
		public void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			
			// On failure the dialog's listener gets the device id, so dismissing it goes through
			// DeleteDeviceListener for that device.
			if(success) {
				// Tell the fragment validation passed, but just show a dialog...
				DeviceListFragment fragment = (DeviceListFragment) callback;
				AndroidUtils.showErrorDialog(fragment.getActivity(), R.string.device_updated, R.string.device_update_done_short, new DeviceListDismissListener(fragment));
			} else {
				// Tell the fragment capability detection failed...
				DeviceListFragment fragment = (DeviceListFragment) callback;
				AndroidUtils.showErrorDialog(fragment.getActivity(), R.string.connection_failed_title, R.string.pairing_failed, new DeleteDeviceListener(fragment, deviceId));
			}
		}

		/**
		 * The callback must be a DeviceListFragment. Cancelling the progress dialog reports
		 * pairing as finished for this device.
		 */
		public DevicePairingTask(final Context context, final DeviceService service, final String securityCode, 
				final long deviceId, final DeviceListCallback callback) {
			super(context, R.string.dialog_connecting_title, R.string.dialog_connection_message, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					DeviceListFragment fragment = (DeviceListFragment) callback;
					fragment.onPairingFinished(deviceId);
				}
			});
			
			this.securityCode = securityCode;
			this.service = service;
			this.callback = callback;
			this.deviceId = deviceId;
		}
		
	}
	
	/**
	 * The host must be an Activity or a Fragment, otherwise this throws before any dialog is
	 * built. Cancelling and pressing Cancel both report pairing as finished, while OK hands the
	 * entered code to SecurityCodeClickListener.
	 */
	public static void showSecurityCodeDialog(final Object host, final DeviceService deviceService, 
			final CanonDevice device, final DeviceListCallback callback) {
		// First order of business: let's make sure we can get our context from any of these objects
		Activity tempActivity = null;
		if(host instanceof Activity) {
			tempActivity = (Activity) host;
		} else if(host instanceof Fragment) {
			tempActivity = ((Fragment) host).getActivity();
		} else {
			throw new IllegalArgumentException("You must pass in an activity or a fragment!");
		}
		
		final Activity activity = tempActivity;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder.setTitle(R.string.security_enabled);
		builder.setMessage(activity.getResources().getString(R.string.scan_barcode_prompt, device.getName()));
		
		LayoutInflater layoutInflater = activity.getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.fragment_security_dialog, null);
		builder.setView(view);
		
		final EditText text = (EditText) view.findViewById(R.id.securityCodeField);
		
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				((DeviceListFragment) callback).onPairingFinished(device.getId());
			}
		});
		
		// Next order of business: let's see if the device has a camera so the barcode can be scanned
		if(AndroidUtils.hasCamera(activity)) {
			builder.setNeutralButton(R.string.scan_barcode, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					if(host instanceof Activity) {
						AndroidUtils.startCameraCapture((Activity) host, true);
					} else {
						AndroidUtils.startCameraCaptureForFragment((Fragment) host, true);
					}
				}
				
			});
		}
		
		builder.setPositiveButton(R.string.ok, new SecurityCodeClickListener(text, activity, host, deviceService, device, callback));
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((DeviceListFragment) callback).onPairingFinished(device.getId());
			}
			
		});
		builder.show();
	}
	
	/**
	 * Either the primary or the alternate root URL is enough. The checks short-circuit, so a null
	 * request or device is never dereferenced.
	 */
	public static boolean isPrintRequestReady(final PrintRequest request) {
		return 		request != null  				// Can't be null
				&& StringUtils.isNotEmpty(request.getAuthToken()) // Must have an auth token
				&& StringUtils.isNotEmpty(request.getSessionPassword()) // Must have a password
				&& request.getCanonDevice() != null // Must have the device to print to
				&& (StringUtils.isNotEmpty(request.getCanonDevice().getRootUrl()) 
						|| StringUtils.isNotEmpty(request.getCanonDevice().getRootUrlAlt())) // must have at least one device URL
				&& StringUtils.isNotEmpty(request.getJobId()); // Must have printer job ID
	}
	
	/**
	 * This uses the same rules as isPrintRequestReady, applied to a scan request.
	 */
	public static boolean isScanRequestReady(final ScanRequest request) {
		return 		request != null  				// Can't be null
				&& StringUtils.isNotEmpty(request.getAuthToken()) // Must have an auth token
				&& StringUtils.isNotEmpty(request.getSessionPassword()) // Must have a password
				&& request.getCanonDevice() != null // Must have the device to scan from
				&& (StringUtils.isNotEmpty(request.getCanonDevice().getRootUrl()) 
						|| StringUtils.isNotEmpty(request.getCanonDevice().getRootUrlAlt())) // must have at least one device URL
				&& StringUtils.isNotEmpty(request.getJobId()); // Must have scan job ID
	}
	
}
