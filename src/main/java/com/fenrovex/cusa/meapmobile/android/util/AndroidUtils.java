/*
 * Collects static helpers used across the app: naming and locating files, turning file and content
 * URIs into view or send intents, working out MIME types and extensions, showing alert and input
 * dialogs, launching the QR scanner and parsing its JSON result, and building job-status
 * notifications. The view, send and chooser helpers all build their intent in getIntentForUri, and
 * getUriFromFile uses the same provider authority, the package name plus ".provider".
 * createNotificationChannel registers channel "999", the id createNotification builds on, so on
 * Android O and later it must run before those notifications are posted. The only shared state is
 * a Random used for dialog fragment tags.
 */
package com.fenrovex.cusa.meapmobile.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.PrintJobListActivity;
import com.fenrovex.cusa.meapmobile.android.activities.ScanListActivity;
import com.fenrovex.cusa.meapmobile.android.barcode.BarcodeData;
import com.fenrovex.cusa.meapmobile.android.client.MIMETypes;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequest;
import com.fenrovex.cusa.meapmobile.android.fragments.AlertDialogFragment;
import com.fenrovex.cusa.zxing.integration.android.IntentIntegrator;
import com.fenrovex.cusa.zxing.integration.android.IntentIntegratorSupportV4;
import com.fenrovex.cusa.zxing.integration.android.IntentResult;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import com.google.gson.Gson;

public class AndroidUtils {
	
	/**
	 * Used only to make fragment tags in showAlert(FragmentActivity, int, int).
	 */
	private static Random random = new Random();
	
	/**
	 * Callback for showInputAlertDialog; it receives the entered text from either the OK button or
	 * the Enter key.
	 */
	public interface InputDialogConfirmHandler {
		public void onOkay(String string);
	}
	
	/**
	 * Falls back to a random integer string when the ID is blank, so in that case each call
	 * returns a different value.
	 */
	public static String getAndroidId(Context c) {
		String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); 
		
		if (!StringUtils.isNotBlank(id)) {
			SecureRandom r = new SecureRandom();
			int i = r.nextInt();
			id = "" + i;
		}
		
		return id;
	}

	
	public static String generateUrlFileName(String baseUrl, String extension) {
		SimpleDateFormat formatter = new SimpleDateFormat("MMddyy_HHmmss");
		String date = formatter.format(new Date());
		
		if(baseUrl != null) {
			String[] splitUrl = baseUrl.split("/");
			baseUrl = splitUrl[2] + "-";
		} else {
			baseUrl = "webpage-canon-dpsm-";
		}
		
		return baseUrl + date + "." + extension;		
	}
	
	public static String getRandomAuthToken() {
		SecureRandom r = new SecureRandom();
		// Math.abs keeps the value non-negative except for Long.MIN_VALUE, which stays
		// negative.
		long i = Math.abs(r.nextLong());
		String authToken = "" + i;
		return authToken;
	}
	
	/**
	 * Returns a fixed prefix plus the time to the second, with no extension, so calls within the
	 * same second return the same name.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getCanonTempFileName() {		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return "canon-dpsm-" + sdf.format(new Date());
	}
		
	/**
	 * Pass the extension without a leading dot: "pdf" yields a name ending in ".pdf", while ".pdf"
	 * would give two dots.
	 */
	public static String getCanonTempFileName(String ext) {
		return getCanonTempFileName() + "." + ext;
	}
	
	/**
	 * Returns a fixed subfolder of the shared Pictures directory and creates it, with any missing
	 * parents, on first use. An IOException means mkdirs failed.
	 */
	public static File getCanonAlbumDirectory() throws IOException {
	    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Canon");
	    if (!dir.exists()) {
	    	if(!dir.mkdirs()) {
	    		throw new IOException("Unable to create Canon directory!");
	    	}
	    }
	    return dir;
	}

    /**
     * Returns the shared Downloads directory itself and creates it if absent. validateFileName
     * calls this, so checking a name can create the folder.
     */
    @SuppressWarnings("deprecation")
	public static File getCanonDownloadDirectory() throws IOException {
	    
    	File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    	
	    if (!dir.exists()) {
	    	if(!dir.mkdirs()) {
	    		throw new IOException("Couldn't get downloads directory on system!");
	    	}
	    }
	    
	    return dir;
	}
    
    /**
     * Unlike the other directory helpers, this never creates the directory; it only throws when
     * the app cache directory does not exist.
     */
    public static File getCanonTempFileDirectory(Context c) throws IOException {
    	File dir = c.getCacheDir();
    	
    	
    	if(!dir.exists()) {
    		throw new IOException("Couldn't get cache directory on system!");
    	}
    	return dir;
    }
    
    /**
     * Builds one explicit intent for each resolving activity outside this app, each pinned to that
     * package. Only the action, data and type are copied, so the input intent's extras, categories
     * and flags are dropped. Returns an empty list when no other app can handle the intent.
     */
    public static List<Intent> getChooserApps(Context c, Intent intent) {
    	List<ResolveInfo> resolved = c.getPackageManager().queryIntentActivities(intent, 0);
    	ArrayList<Intent> targets = new ArrayList<Intent>();
    	
    	if(!resolved.isEmpty()) {
    		for(ResolveInfo info : resolved) {
    			String packageName = info.activityInfo.packageName;
    			// Leave this app itself out of the choices
    			if(!packageName.equals(c.getPackageName())) {
    				Intent target = new Intent(intent.getAction());
    				target.setDataAndType(intent.getData(), intent.getType());
    				target.setPackage(packageName);
    				targets.add(target);
    			}
    		}
    	}
    	return targets;
    }
    
    /**
     * Parses the scanner's text result as JSON into BarcodeData. Returns null for any other
     * request code, when no result is parsed, or when parsing throws, for example on a barcode
     * whose text is not the expected JSON.
     */
    public static BarcodeData getBarcodeData(int requestCode, int resultCode, Intent data) {
    	// Only results coming back from the barcode scanner are parsed
    	if(requestCode == IntentIntegrator.REQUEST_CODE || requestCode == IntentIntegrator.PAIRING_REQUEST_CODE) {
    		try {
    			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    			Gson gson = new Gson();
    			BarcodeData barcode = new BarcodeData();
    			if(result != null) {
    				barcode = gson.fromJson(result.getContents(), BarcodeData.class);
    				return barcode;
    			}
    		} catch(Exception e) {
    			Log.e("AndroidUtils", "Exception parsing barcode data; possibly malformed barcode?: ", e);
    			return null;
    		}
    	}
    	return null;
    }
    
    /**
     * Compares the class's canonical name, ignoring case, with the class name of every running
     * service the ActivityManager reports; Integer.MAX_VALUE asks for the whole list.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String serviceClassName = serviceClass.getCanonicalName();
		    	    
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClassName.equalsIgnoreCase(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
    
    private static Intent getIntentForUri(Uri uri, Context c, String action) {    	
    	if(uri == null || c == null || uri.getPath() == null) {
    		Log.w("AndroidUtils", "startActivityForUri called, but there was no activity or URI set. *shrugs* ");
    		return null;
    	}
			
		Intent i = new Intent(action);
				
		String mimeType = c.getContentResolver().getType(uri);
				
		if(mimeType == null) {
			// try to look up extension
			String extension = getFileExtension(uri.toString());
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if(mimeType == null) {
				mimeType = MIMETypes.resolveMIMEType(getFileExtension(uri.toString()));
			}
		}
		
		// Plain file URIs are handed out through the FileProvider on N and later
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !uri.toString().startsWith("content://")) {			
			// The URI's path is treated as a file path and mapped through the app's provider.
			// setFlags replaces any earlier flags with the read grant alone, which lets the
			// receiving app open the content URI.
			File file = new File(uri.getPath());
			uri = FileProvider.getUriForFile(c, c.getPackageName() + ".provider", file);
			i.setDataAndType(uri, mimeType);
			i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else { // Otherwise, use the URI as it is
			i.setDataAndType(uri, mimeType);
		}
		
		if(action.equals(Intent.ACTION_SEND)) {
			// The stream extra carries the same URI as the data: the provider URI for a file.
			i.putExtra(Intent.EXTRA_STREAM, uri);
		}
		
		return i;
    }
    
    public static Intent getViewIntentForUri(Uri uri, Context c) {
    	return getIntentForUri(uri, c, Intent.ACTION_VIEW);
    }
    
    public static Intent getSendIntentForUri(Uri uri, Context c) {
    	return getIntentForUri(uri, c, Intent.ACTION_SEND);
    }
    
    /**
     * Always wraps the view intent in a chooser, so the user picks a viewer even when a default
     * exists. Both uri and c must be set.
     */
    public static void startActivityForUri(Uri uri, Context c) {
    	c.startActivity(Intent.createChooser(getViewIntentForUri(uri, c), "Choose Application:"));
    }
    
    /**
     * Maps the resolver's MIME type to an extension with a leading dot by substring match:
     * "image/jpeg" contains "/jpeg" and gives ".jpg", and "image/tiff" already matches "/tif".
     * Unknown or missing types are logged and return null. getFileExtension, by contrast, returns
     * no dot.
     */
    public static String getExtensionFromMimeType(Context c, Uri uri) {    	
    	String mime = c.getContentResolver().getType(uri);
    	
    	if (mime == null) {
    		Log.e("AndroidUtils", "Don't know an extension for this MIME type: " + mime);
    		return null;
    	}
    	
    	if (mime.toLowerCase().contains("/pdf")) {
    		return ".pdf";
    	} else if(mime.toLowerCase().contains("/jpg") || mime.toLowerCase().contains("/jpeg")) {
    		return ".jpg";
    	} else if(mime.toLowerCase().contains("/tif") || mime.toLowerCase().contains("/tiff")) {
    		return ".tiff";
    	} else if(mime.toLowerCase().contains("text/plain")) {
    		return ".txt";
    	}
    	
    	Log.e("AndroidUtils", "Don't know an extension for this MIME type: " + mime);
    	
    	return null;
    }
    
    public static String getFileExtension(String urlOrDocument) {
		if(urlOrDocument.contains("?")) {
			urlOrDocument = urlOrDocument.substring(0, urlOrDocument.indexOf("?"));
		}		
		
		if(urlOrDocument.lastIndexOf(".") != -1) {
			String ext = urlOrDocument.substring(urlOrDocument.lastIndexOf("."));
			if(ext.contains("%")) {
				ext = ext.substring(0, ext.indexOf("%"));
			}
			if(ext.contains("/")) {
				ext = ext.substring(0, ext.indexOf("/"));
			}
			return ext.toLowerCase().substring(1);
		}				
		
		return null;
	}
    
    /**
     * Checks FEATURE_CAMERA, the camera facing away from the screen, which the scanner helpers
     * below also test.
     */
    public static boolean hasCamera(Context context) {
    	return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    
    /**
     * Does nothing below Android O. Channel id "999" must match the id createNotification passes
     * to its builder, and the description is left empty.
     */
    public static void createNotificationChannel(Context c) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    	    CharSequence name = c.getResources().getString(R.string.channel_job_status);
    	    NotificationChannel channel = new NotificationChannel("999", name, NotificationManager.IMPORTANCE_LOW);
    	    channel.setDescription("");
    	    // Register the channel with the system. You can't change the importance
    	    // or other notification behaviors after this.
    	    NotificationManager notificationManager = c.getSystemService(NotificationManager.class);
    	    notificationManager.createNotificationChannel(channel);
    	}
    }
    
    public static Uri getUriFromFilePath(String path) {
    	return Uri.parse("file://" + path);
    }
    
    /**
     * On Android N and later this returns a content URI from the app's provider, which
     * getIntentForUri then uses unchanged. Earlier versions get a plain file URI.
     */
    public static Uri getUriFromFile(File f, Context c) {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    		return FileProvider.getUriForFile(c, c.getPackageName() + ".provider", f);
    	} else {
    		return getUriFromFilePath(f.getPath());
    	}
    }
    
	public static Notification createNotification(Context context, int icon, CharSequence title, CharSequence text, Intent i, int flags) {
    	
    	// The request code is always 0. PendingIntents whose intents differ only in extras count
    	// as the same one, so flags decides whether earlier extras are kept or replaced.
    	PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, flags);

    	// Uses channel "999", the one createNotificationChannel registers. It has minimum priority
    	// and auto-cancel, so tapping the notification removes it.
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "999");
    	builder.setContentIntent(pendingIntent);
    	builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setVibrate(null);
    	builder.setAutoCancel(true);
    	
    	return builder.build();
    	
    }
    
    /**
     * Opens the print job list when requestClass is PrintRequest.class, otherwise the scan list.
     * printRequestId goes under the matching request-id key, and page is used as the notification
     * title.
     */
    public static Notification createErrorNotification(Context c, int errorTitleId, String page, int errorBodyId, long jobListId, long printRequestId, Class<?> requestClass) {
    	String title = c.getResources().getString(errorTitleId);
    	String body = c.getResources().getString(errorBodyId);
    	
    	Intent i;
    	String requestId;
    	
    	// Compares the class objects by identity, so any class other than PrintRequest, including
    	// null, takes the scan branch.
    	if(requestClass == PrintRequest.class) {
    		i = new Intent(c, PrintJobListActivity.class);
    		i.putExtra("PRINT_JOB_LIST_ID_EXTRA", jobListId);
    		requestId = "PRINT_REQUEST_ID_EXTRA";
    	} else {
    		i = new Intent(c, ScanListActivity.class);
    		i.putExtra("SCAN_LIST_ID_EXTRA", jobListId);
    		requestId = "SCAN_REQUEST_ID_EXTRA";
    	}
    	
    	i.putExtra(requestId, printRequestId);

    	return createNotification(c, android.R.drawable.stat_notify_error, page, body, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Always posts to the main looper, even from the main thread, so r runs on a later pass of the
     * loop rather than inline.
     */
    public static void runOnUiThread(Runnable r) {
    	Handler handler = new Handler(Looper.getMainLooper());
    	handler.post(r);
    }
    
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    /**
     * Builds a two-button dialog that can't be cancelled. A null handler is replaced by an empty
     * listener, so that button still appears and just closes the dialog. Any exception while
     * building or showing is printed and swallowed, so the caller gets neither a dialog nor an
     * error.
     */
    public static void showAlert(Context c, int titleId, int messageId, int yes, int no, OnClickListener okHandler, OnClickListener noHandler) {
		try {
			Builder builder = new AlertDialog.Builder(c);
	    	builder.setTitle(titleId);
	    	builder.setMessage(messageId);
	    	builder.setCancelable(false);
	    	if(okHandler != null) {
	    		builder.setPositiveButton(yes, okHandler);
	    	} else {
	    		builder.setPositiveButton(yes, new OnClickListener(){
		    		public void onClick(DialogInterface dialog, int which) {}}
		    	);
	    	}
	    	if(noHandler != null) {
	    		builder.setNegativeButton(no, noHandler);
	    	} else {
	    		builder.setNegativeButton(no, new OnClickListener(){
		    		public void onClick(DialogInterface dialog, int which) {}}
		    	);
	    	}
	    	AlertDialog alert = builder.create();
	    	alert.show();
		} catch (Exception f) {
			f.printStackTrace();
		}
    }
    
    /**
     * Uses a dialog fragment under a random tag, so repeated calls add separate fragments instead
     * of reusing one.
     */
    public static void showAlert(FragmentActivity activity, int title, int message) {
    	AlertDialogFragment dialog = new AlertDialogFragment(title, message);
    	dialog.show(activity.getSupportFragmentManager(), Integer.toString(random.nextInt()));
    }
    
    /**
     * Follows the two-button pattern with only an OK button. The message is loaded with getText,
     * so styled resource text keeps its styling.
     */
    public static void showAlert(Context c, int titleId, int messageId, OnClickListener listener) {
		try {
			Builder builder = new AlertDialog.Builder(c);
	    	builder.setTitle(c.getResources().getString(titleId));
	    	builder.setMessage(c.getResources().getText(messageId));
	    	builder.setCancelable(false);
	    	if(listener != null) {
	    		builder.setPositiveButton(R.string.ok, listener);
	    	} else {
	    		builder.setPositiveButton(R.string.ok, new OnClickListener(){
		    		public void onClick(DialogInterface dialog, int which) {}}
		    	);
	    	}
	    	AlertDialog alert = builder.create();
	    	alert.show();
		} catch (Exception f) {
			f.printStackTrace();
		}
    }
    
    /**
     * Uses the app's OK and Cancel strings for the two buttons.
     */
    public static void showAlert(Context c, int titleId, int messageId, OnClickListener okHandler, OnClickListener noHandler) {
		showAlert(c, titleId, messageId, R.string.ok, R.string.cancel, okHandler, noHandler);
    }
    
    
    /**
     * Takes literal title and message strings; otherwise it matches the single-button version that
     * takes resource ids.
     */
    public static void showAlert(Context c, String title, String message, OnClickListener listener) {
		try {
			Builder builder = new AlertDialog.Builder(c);
	    	builder.setTitle(title);
	    	builder.setMessage(message);
	    	builder.setCancelable(false);
	    	if(listener != null) {
	    		builder.setPositiveButton(R.string.ok, listener);
	    	} else {
	    		builder.setPositiveButton(R.string.ok, new OnClickListener(){
		    		public void onClick(DialogInterface dialog, int which) {}}
		    	);
	    	}

	    	AlertDialog alert = builder.create();
	    	alert.show();
		} catch (Exception f) {
			f.printStackTrace();
		}

    }
    
    /**
     * isMulti is passed straight to the integrator. getBarcodeData parses results that carry the
     * integrator's request codes.
     */
    public static void launchBarcodeScanner(Activity activity, boolean isMulti) {
    	PackageManager pm = activity.getPackageManager();
    	boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    	
    	// Without a camera an alert is shown instead. The fragment-based alert is used when the
    	// activity is a FragmentActivity.
    	if(hasCamera) {
    		IntentIntegrator integrator = new IntentIntegrator(activity);
            integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES, isMulti);
    	} else {
    		if(activity instanceof FragmentActivity) {
    			showAlert((FragmentActivity)activity, R.string.camera_required_title, R.string.camera_required_body);
    		} else {
    			showAlert(activity, R.string.camera_required_title, R.string.camera_required_body, null);
    		}
    	}
    }
    
    /**
     * The scan starts through the fragment, and without a camera the fragment-based alert is
     * always used. The fragment must be attached so that getActivity is not null.
     */
    public static void launchBarcodeScanner(Fragment fragment, boolean isMulti) {
    	PackageManager pm = fragment.getActivity().getPackageManager();
    	boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    	
    	if(hasCamera) {
    		IntentIntegratorSupportV4 integrator = new IntentIntegratorSupportV4(fragment);
            integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES, isMulti);
    	} else {
    		showAlert(fragment.getActivity(), R.string.camera_required_title, R.string.camera_required_body);
    	}
    }
    
    /**
     * A name is invalid when it is blank, when it has a character FAT forbids (backslash, slash,
     * pipe, question mark, NUL, colon, asterisk, quote or angle bracket), or when its canonical
     * path in the downloads folder cannot be resolved. It is also invalid when that folder cannot
     * be created.
     */
    public static boolean validateFileName(Context context, String fileName) {
    	boolean valid = true;
    	final char[] ILLEGAL_CHARACTERS = { '\\', '/', '|', '?', '\0', ':', '*', '"', '<', '>' };
    	
    	if(StringUtils.isBlank(fileName)) {    		
    		valid = false;
    	}
    	
    	boolean hit = false;
        // Blank names are already invalid; this guard only skips the scan for null or empty text,
        // since the fixed array always has ten entries.
        if (!StringUtils.isEmpty(fileName) && ILLEGAL_CHARACTERS.length != 0) {
	    	int len = fileName.length();
	    	int cLen = ILLEGAL_CHARACTERS.length;
	    	int lChr = fileName.length() - 1;
	    	int cChr = ILLEGAL_CHARACTERS.length - 1;    	
	    	
	        for (int i = 0; i < len; i++) {
	        	char ch = fileName.charAt(i);
	            for (int j = 0; j < cLen; j++) {
	        		if (ILLEGAL_CHARACTERS[j] == ch) {
	        			// None of the listed characters is a high surrogate, so the first test is
	        			// true on every match and any listed character marks the name invalid; for
	        			// example, "scan:1.pdf" hits at ':'.
	        			if (!Character.isHighSurrogate(ch) || (j == cChr || (i < lChr && ILLEGAL_CHARACTERS[j + 1] == fileName.charAt(i + 1)))) {
	        				hit = true;
	        				break;
	        			}
	        		}
	        	}
	        	if(hit) {
	        		break;
	        	}
	        }
    	}
        
    	if(hit) {
    		valid = false;
    	}
    	
    	// Only names that passed the character check are resolved. Getting the downloads folder
    	// can create it as a side effect.
    	if(valid) {
    		try {
				File canonTempDirectory = AndroidUtils.getCanonDownloadDirectory();
				File testFilePath = new File(canonTempDirectory, fileName);
							
				testFilePath.getCanonicalPath();
			} catch (IOException e) {
				valid = false;
			}			
    	}
    	
    	return valid;
    }
    
    /**
     * okHandler must not be null, since both the OK button and the Enter key call it.
     */
    public static void showInputAlertDialog(int titleId, int messageId, Context c, String initialText, OnClickListener cancelHandler, InputDialogConfirmHandler okHandler) {
    	Builder builder = new AlertDialog.Builder(c);
		
    	builder.setTitle(c.getResources().getString(titleId));
		builder.setMessage(c.getResources().getString(messageId));
	
		final EditText input = new EditText(c);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		builder.setView(input);
		
		// Initial text is set only when it is non-empty, so the field otherwise starts blank.
		if(!StringUtils.isEmpty(initialText)) {
			input.setText(initialText);
		}
	
		// The OK button passes the raw text, unchecked and possibly empty, and the dialog closes
		// itself after the click.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            String value = input.getText().toString();
		            okHandler.onOkay(value);
		        }
		    });
		
		builder.setCancelable(false);
		
		if(cancelHandler != null) {
			builder.setNegativeButton(R.string.cancel, cancelHandler);
		} else {
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		            // Canceled.
					dialog.dismiss();
				}
	        });
		}
	
		// The dialog is created before the editor listener is attached so that the Enter handler
		// can dismiss it.
		final AlertDialog dialog =builder.create();
		input.setOnEditorActionListener(new OnEditorActionListener() {           
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	
	            // Only an Enter key-down event is handled. A keyboard Done action that arrives
	            // with a null event returns false and goes to default handling, which does not
	            // call okHandler.
	            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
	            		&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
	                // the user is done typing.  
	                String value = input.getText().toString();
	                okHandler.onOkay(value);
	                dialog.dismiss();
	                
	                return true; // consume.
	            }
	            return false; // pass on to other listeners. 
	        }
	    });
		dialog.show();
    }
}
