/*
 * Static helpers shared by the app's screens: notifications on one shared channel, QR scan launch
 * and JSON decoding of the scan result, building view or send intents with a MIME type and
 * shareable URI, public storage directories, file name checks and generated names, and several
 * dialog builders. The methods keep no state between calls except the shared random generator used
 * for dialog fragment tags. Channel id "999" ties createNotificationChannel to buildNotification,
 * so on Android O and later the channel must be created before such notifications can appear.
 * Dialog helpers that catch exceptions only print them, so callers never learn that a dialog
 * failed to show.
 */
package app.pairing.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.barcode.BarcodeData;
import com.fenrovex.cusa.meapmobile.android.fragments.AlertDialogFragment;
import com.fenrovex.cusa.zxing.integration.android.IntentIntegrator;
import com.fenrovex.cusa.zxing.integration.android.IntentIntegratorSupportV4;
import com.fenrovex.cusa.zxing.integration.android.IntentResult;
import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class AndroidUtils {

    /**
     * Shared generator whose values showAlertDialog turns into fragment tags, so two alerts shown
     * together get different tags unless the random ints collide.
     */
    public static Random random = new Random();

    /**
     * Posts to channel "999", which createNotificationChannel registers from Android O on. The
     * channel ids must stay equal. The pending intent always uses request code 0 with the caller's
     * flags plus FLAG_IMMUTABLE, which API 31 and later require.
     */
    public static android.app.Notification buildNotification(Context ctx, int smallIcon, CharSequence contentTitle, CharSequence contentText, Intent intent, int flags) {
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder noti = new NotificationCompat.Builder(ctx, "999");


        noti.setContentIntent(pendingIntent);
        noti.setSmallIcon(smallIcon);
        noti.setContentTitle(contentTitle);
        noti.setContentText(contentText);
        noti.setPriority(NotificationCompat.PRIORITY_MIN);
        // -1 equals Notification.DEFAULT_ALL, asking for default sound, lights and vibration; the
        // setVibrate(null) that follows clears any explicit vibration pattern.
        noti.setDefaults(-1);
        noti.setVibrate(null);
        // Auto-cancel removes the notification when the user taps it and the content intent fires.
        noti.setAutoCancel(true);

        return noti.build();
    }

    /**
     * Returns null in three cases: the request code is neither scan code, the integrator finds no
     * scan result, or parsing throws; malformed JSON is logged and swallowed rather than thrown.
     */
    public static BarcodeData parseBarcodeResult(int requestCode, int resultCode, Intent intent) {
        // Parse barcode infos from intent
        if (requestCode == IntentIntegrator.REQUEST_CODE || requestCode == IntentIntegrator.PAIRING_REQUEST_CODE) {
            try {
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                Gson json = new Gson();
                if (scanResult != null) {
                    // Gson returns null for null contents, so a cancelled scan with no text also
                    // ends as null.
                    return json.fromJson(scanResult.getContents(), BarcodeData.class);
                }
            } catch (Exception e) {
                Log.e("AndroidUtils", "Exception parsing barcode data; possibly malformed barcode?: ", e);
            }
        }

        return null;
    }

    /**
     * Builds an intent for the given action, or returns null when the uri, context or uri path is
     * null; action must be non-null since it is compared with equals. The MIME type is resolved in
     * three steps: the content resolver, then the platform extension map, then the fixed table
     * below.
     */
    public static Intent createActionIntent(Uri uri, Context context, String action) {
        if (uri != null && context != null && uri.getPath() != null) {
            Intent intent = new Intent(action);

            String mime = context.getContentResolver().getType(uri);

            if (mime == null) {
                // getFileExtension returns the extension lowercased and without its dot, the form
                // MimeTypeMap expects; a null extension makes the lookup return null and fall to
                // the table.
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(uri.toString()));
            }

            if (mime == null) {
                String extension = getFileExtension(uri.toString());
                // A URI with no dot at all gets an empty MIME type rather than null.
                if (extension == null) {
                    mime = "";
                } else {
                    // Any extension missing from the table hits default, which shares the PDF
                    // branch; for example ".xyz" ends as application/pdf, so the intent always
                    // carries some type once an extension exists.
                    switch (extension.toUpperCase()) {
                        case "PDF":
                        default:
                            mime = "application/pdf";
                            break;
                        case "TAR":
                            mime = "application/tar";
                            break;
                        case "PPT":
                        case "PPTX":
                            mime = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                            break;
                        case "DOC":
                        case "DOCX":
                            mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                            break;
                        case "TXT":
                            mime = "text/plain";
                            break;
                        case "TIFF":
                            mime = "image/tiff";
                            break;
                        case "XPS":
                            mime = "application/vnd.ms-xpsdocument";
                            break;
                        case "JPEG":
                            mime = "image/jpeg";
                            break;
                        case "JPG":
                        case "PNG":
                            mime = "image/jpg";
                            break;
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !uri.toString().startsWith("content://")) {
                String authority = context.getPackageName() + ".provider";
                File fileRef = new File(uri.getPath());
                // The provider Uri replaces the file Uri for the data and the stream extra alike.
                uri = FileProvider.getUriForFile(context, authority, fileRef);

                intent.setDataAndType(uri, mime);
                // setFlags replaces any earlier flags; the read grant lets the receiving app open
                // the provider URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(uri, mime);
            }

            // EXTRA_STREAM carries the same uri as the data.
            if (action.equals(Intent.ACTION_SEND))
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            return intent;
        }

        Log.w("AndroidUtils", "startActivityForUri called, but there was no activity or URI set. *shrugs* ");
        return null;
    }

    /**
     * Shortcut for ACTION_VIEW; it inherits the null return when the uri, context or path is
     * missing.
     */
    public static Intent createViewIntent(Uri uri, Context context) {
        return createActionIntent(uri, context, Intent.ACTION_VIEW);
    }

    /**
     * Same provider authority as createActionIntent, so both produce URIs from the one
     * FileProvider; before Android N a plain file URI is built from the path.
     */
    public static Uri getFileUri(File file, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = context.getPackageName() + ".provider";
            return FileProvider.getUriForFile(context, authority, file);
        }
        else {
            return Uri.parse("file://" + file.getPath());
        }
    }

    /**
     * The path is joined to the scheme without encoding and never wrapped by FileProvider, unlike
     * getFileUri.
     */
    public static Uri getFileUriForPath(String path) {
        return Uri.parse("file://" + path);
    }

    public static boolean hasCamera(Context context) {
        // FEATURE_CAMERA reports only a back-facing camera, so a device with just a front camera
        // returns false.
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean isQnx() {
        // Compares os.name exactly, so case must match the lowercase value.
        return System.getProperty("os.name").equals("qnx");
    }

    /**
     * Matches by canonical class name, ignoring case, against every running service the system
     * reports.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String className = serviceClass.getCanonicalName();
        // Integer.MAX_VALUE asks for the list without a size limit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equalsIgnoreCase(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a camera, a FragmentActivity gets the fragment dialog. Any other activity gets a
     * plain AlertDialog with a no-op OK.
     */
    public static void startCameraCapture(Activity activity, boolean forBarcode) {
        // launch the camera
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // The scan runs as an activity for a result, which returns to the activity's
            // onActivityResult where parseBarcodeResult can decode it.
            new IntentIntegrator(activity).initiateScan(IntentIntegrator.QR_CODE_TYPES, forBarcode);
        } else {
            // showAlertDialog needs a fragment manager, which only a FragmentActivity supplies;
            // other activities fall back to showErrorDialog.
            if (activity instanceof FragmentActivity)
                showAlertDialog((FragmentActivity) activity,
                        R.string.camera_required_title,
                        R.string.camera_required_body);
            else
                showErrorDialog(activity,
                        R.string.camera_required_title,
                        R.string.camera_required_body,
                        null);
        }
    }

    /**
     * Unlike startCameraCapture, the no-camera case always uses showAlertDialog.
     */
    public static void startCameraCaptureForFragment(Fragment fragment, boolean forBarcode) {

        // launch the camera
        if (fragment.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // The support integrator starts the scan from the fragment, so the result returns to
            // the fragment's onActivityResult instead of the activity's.
            new IntentIntegratorSupportV4(fragment).initiateScan(IntentIntegrator.QR_CODE_TYPES, forBarcode);
        } else {
            // getActivity() must be non-null here and above, so the fragment has to be attached
            // when this is called.
            showAlertDialog(fragment.getActivity(),
                    R.string.camera_required_title,
                    R.string.camera_required_body);
        }
    }

    /**
     * Registers channel "999" with low importance on Android O and later and does nothing on older
     * releases; calling it again with the same id updates the name and description instead of
     * making a second channel.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getResources().getString(R.string.channel_job_status);
            String description = "";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("999", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

    public static void runOnMainThread(Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs on a later loop pass and
        // never inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Returns a subfolder of the public Pictures directory, creating it when absent.
     */
    public static File getCanonPicturesDirectory() {
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Canon");

        // mkdirs is tried only when the folder is absent; its failure is raised as an IOException
        // that callers need not declare.
        if (!pictures.exists() && !pictures.mkdirs())
            throw sneakyThrow(new IOException("Unable to create Canon directory!"));

        return pictures;
    }

    public static File getDownloadsDirectory(Context context) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // Same create-if-absent rule as the pictures folder; the context argument plays no part in
        // the result.
        if (!downloads.exists() && !downloads.mkdirs())
            throw sneakyThrow(new IOException("Couldn't get downloads directory on system!"));

        return downloads;
    }

    public static File getCacheDirectory(Context context) throws IOException {
        File cacheDir = context.getCacheDir();

        // Unlike the two methods above, this one never creates the folder, and its IOException is
        // declared.
        if (!cacheDir.exists())
            throw new IOException("Couldn't get cache directory on system!");

        return cacheDir;
    }

    /**
     * False when the name is blank, when the name has a listed reserved character, or
     * when the canonical path under Downloads fails. A Downloads directory that cannot be created
     * also ends in the IOException catch.
     */
    public static boolean isValidFileName(Context context, String fileName) {
        if (StringUtils.isBlank(fileName))
            return false;

        // Backslash, slash, pipe, question mark, NUL, colon, asterisk, double quote and the two
        // angle brackets.
        char[] illegalFatChars = new char[]{
                '\\', '/', '|', '?', '\0', ':', '*', '"', '<', '>'
        };

        // FAT filesystems don't allow any file names to contain certain
        // reserved characters.
        if (containsAny(fileName, illegalFatChars))
            return false;

        try {
            // Resolving the canonical path under Downloads only tests that the name forms a usable
            // path; no file is created.
            new File(getDownloadsDirectory(context), fileName).getCanonicalPath();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Returns whether the text contains any of the given characters, matching surrogate pairs as a whole.
    private static boolean containsAny(String text, char[] searchChars) {
        // Null or empty searchChars never match. Neither does empty text.
        if (StringUtils.isEmpty(text) || searchChars == null || searchChars.length == 0)
            return false;

        int textLength = text.length();
        int searchLength = searchChars.length;
        int textLast = textLength - 1;
        int searchLast = searchLength - 1;
        // Each text char is tested against each search char, so the cost grows with text length
        // times set size.
        for (int i = 0; i < textLength; i++) {
            char ch = text.charAt(i);
            for (int j = 0; j < searchLength; j++) {
                // A match on a high surrogate counts only if the next search char equals the next
                // text char, so a pair matches as a unit; none of the FAT characters is a
                // surrogate, so for isValidFileName the first test decides.
                if (searchChars[j] == ch && (!Character.isHighSurrogate(ch) || j == searchLast
                        || i < textLast && searchChars[j + 1] == text.charAt(i + 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String buildFileName(String pageTitle, String extension) {
        String timestamp = new SimpleDateFormat("MMddyy_HHmmss").format(new Date());
        // The host is the third part of "scheme://host/..."; an address without it gets the
        // default name.
        if (pageTitle != null && pageTitle.split("/").length > 2)
            pageTitle = pageTitle.split("/")[2] + "-";
        else
            pageTitle = "webpage-canon-dpsm-";
        return pageTitle + timestamp + "." + extension;
    }

    public static String createTimestampedName() {
        String canonString = "canon-dpsm-";
        // Builds a fixed prefix followed by a yyyyMMdd_HHmmss timestamp; two calls in the same
        // second give the same name.
        String timestamp = canonString + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return timestamp;
    }

    public static String getFileExtension(String url) {
        // Cutting the query first keeps a dot inside query values from being read as the
        // extension.
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }

        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf("."));
            // An encoded tail such as ".pdf%20copy" is cut at the percent sign to ".pdf".
            if (ext.contains("%")) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            // A trailing dot, as in "file.", leaves an empty string rather than null.
            return ext.toLowerCase().substring(1);
        }
    }

    /**
     * Math.abs(Long.MIN_VALUE) overflows and stays negative, so that one value yields an id
     * starting with '-'.
     */
    public static String generateRandomId() {
        // Each call makes a new SecureRandom; the result is the decimal form of a non-negative
        // long, up to 19 digits.
        return "" + Math.abs(new SecureRandom().nextLong());
    }

    /**
     * Not cancelable, so the dialog closes only through OK or Cancel; title and message are
     * resource ids, and a null listener leaves that button closing the dialog with no further
     * action.
     */
    public static void showConfirmDialog(Context context, int title, int message,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener cancelListener) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setCancelable(false);
            dialog.setPositiveButton(R.string.ok, okListener);
            dialog.setNegativeButton(R.string.cancel, cancelListener);
            AlertDialog alert = dialog.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog with an error
     *
     * @param context  the Context to retrieve the title and body from
     * @param title    the resource id of the title to show to the user
     * @param body     the body of the error to show to the user
     * @param callback the callback that will be executed when the OK button is clicked
     */
    public static void showErrorDialog(Context context, int title, int body, DialogInterface.OnClickListener callback) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(context.getResources().getString(title));
            // getText keeps any styling in the body resource, while the title is read as a plain
            // string.
            dialog.setMessage(context.getResources().getText(body));
            dialog.setCancelable(false);
            if (callback != null) {
                dialog.setPositiveButton(R.string.ok, callback);
            } else {
                // Without a callback the no-op listener still gives an OK button, and pressing it
                // closes the dialog.
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
            }
            AlertDialog alert = dialog.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showErrorDialog but takes literal strings instead of resource ids.
     */
    public static void showMessageDialog(Context context, String title, String body, DialogInterface.OnClickListener callback) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(title);
            dialog.setMessage(body);
            dialog.setCancelable(false);
            if (callback != null) {
                dialog.setPositiveButton(R.string.ok, callback);
            } else {
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
            }
            AlertDialog alert = dialog.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an alert with a title and a body (camera required, print and scan errors)
     *
     * @param context the FragmentActivity to retrieve the title and body from
     * @param title   the resource id of the title to show to the user
     * @param body    the body of the error to show to the user
     */
    public static void showAlertDialog(FragmentActivity context, int title, int body) {
        // Goes through a DialogFragment, so the alert is kept by the fragment manager; the random
        // tag keeps concurrent alerts from sharing a tag.
        AlertDialogFragment frag = new AlertDialogFragment(title, body);
        frag.show(context.getSupportFragmentManager(), Integer.toString(random.nextInt()));
    }

    /**
     * Shows a non-cancelable dialog with one text field; the OK button or a hardware Enter both
     * pass the current text to inputCallback, which must be non-null. The cancel listener, when
     * given, replaces the default that just dismisses.
     */
    public static void showInputDialog(int title, int message, Context context, String initialText,
                                       DialogInterface.OnClickListener callback,
                                       AndroidUtils.InputCallback inputCallback) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getResources().getString(title));
        alert.setMessage(context.getResources().getString(message));
        final EditText editText = new EditText(context);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        alert.setView(editText);

        if (StringUtils.isNotEmpty(initialText))
            editText.setText(initialText);

        // The positive button dismisses the dialog by itself after this runs, so only the Enter
        // path below needs an explicit dismiss.
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = editText.getText().toString();
                inputCallback.onTextEntered(value);
            }
        });
        alert.setCancelable(false);
        if (callback != null) {
            alert.setNegativeButton(R.string.cancel, callback);
        } else {
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        }

        final AlertDialog dialog = alert.create();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only a key-down Enter event submits; a soft keyboard Done action arrives with a
                // null event, returns false and gets the default editor handling instead.
                if (event != null && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String value = editText.getText().toString();
                    inputCallback.onTextEntered(value);
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original Throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Receives the text from showInputDialog's OK button or Enter key.
     */
    public interface InputCallback {
        public void onTextEntered(String text);
    }

}
