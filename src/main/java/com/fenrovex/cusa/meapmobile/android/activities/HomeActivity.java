/*
 * Runs the home screen: feature buttons open other screens, and the print button opens a dialog
 * for choosing a print source (file, gallery, web or camera). Before a source opens, the code
 * checks runtime permissions. If one is missing, the request goes to this activity, and
 * onRequestPermissionsResult opens the matching picker or camera once it is granted. Pickers and
 * the camera report back through onActivityResult, which starts the print screen with the chosen
 * content. capturedFile carries the camera output path from openCamera to onActivityResult and is
 * kept in saved instance state if the activity is re-created. Starting with the PRINT.FRAGMENT
 * action goes straight to the document picker.
 */
package com.fenrovex.cusa.meapmobile.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import app.eula.EulaAcceptListener;
import app.eula.ExitOnClickListener;
import app.eula.ToolbarActivity;
import app.pairing.util.AndroidUtils;

import com.fenrovex.cusa.meapmobile.android.util.PermissionsUtil;

import com.fenrovex.cusa.meapmobile.android.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The base for menu selections and action items.
 */
public class HomeActivity extends ToolbarActivity {
    /**
     * These codes serve both permission requests and activity results, so one value routes both
     * callbacks to the same source: 1 is the gallery, 2 the document picker and 3 the camera.
     */
    private static final int READ_STORAGE_REQUEST_GALLERY = 1;
    private static final int READ_STORAGE_REQUEST_DOCUMENTS = 2;
    private static final int CAMERA_CAPTURE_REQUEST = 3;

    /**
     * Assigned in onCreate and used in onResume, so it must exist before the first resume.
     */
    public FirebaseAnalytics analytics;

    /**
     * Temp file the camera app writes into. openCamera sets it, onActivityResult reads and clears
     * it, and onCreate restores it from saved state when the activity was re-created while the
     * camera ran.
     */
    public File capturedFile = null;

    /**
     * Default shared preferences, read in onCreate for the analytics switch and the license
     * acceptance flag.
     */
    public SharedPreferences preferences;

    /**
     * Dialog listing print sources. Each choice either opens its source at once or first asks for
     * permission through the host activity. It casts getActivity() to HomeActivity, so it must be
     * shown from HomeActivity.
     */
    public static class PrintDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Set the dialog title
            builder.setTitle(getResources().getString(R.string.select_print_source));

            // items and titles read the same array. The tapped position (which) is compared with
            // the integer index resources below, so the array order must agree with those
            // resources.
            final String[] items = getResources().getStringArray(R.array.print_sources);
            String[] titles = getResources().getStringArray(R.array.print_sources);

            // Source names by position, for analytics and logging
            final List<String> sourceList = new ArrayList<>(Arrays.asList(items));

            builder.setItems(titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    Bundle selectPrintSourceSelected = new Bundle();
                    selectPrintSourceSelected.putString("activity","Select Print Source");
                    // sourceList.get(which) is the label at the tapped position, sent as the
                    // event's source and logged below.
                    selectPrintSourceSelected.putString("source", sourceList.get(which));
                    FirebaseAnalytics.getInstance(getActivity()).logEvent("Select_Print_Source", selectPrintSourceSelected);

                    Log.d("Print Activity", sourceList.get(which));
                    // The index resources decide the branch. A position that matches none of them
                    // is only logged and does nothing more.
                    if (which == getResources().getInteger(R.integer.print_source_file_index)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Runtime permissions exist only from API 23 (M).
                            // requestStoragePermission returns true when it had to ask, and the
                            // picker then opens from the activity's onRequestPermissionsResult.
                            // When it returns false, the permission is already held and the picker
                            // opens now.
                            boolean requestStoragePerms = requestStoragePermission(PrintDialogFragment.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE, READ_STORAGE_REQUEST_DOCUMENTS);
                            if (!requestStoragePerms) {
                                HomeActivity.launchDocumentPicker((HomeActivity) getActivity());
                            }
                        } else {
                            // Below API 23, storage read is granted at install, so the picker
                            // opens with no request.
                            HomeActivity.launchDocumentPicker((HomeActivity) getActivity());
                        }
                    } else if (which == getResources().getInteger(R.integer.print_source_gallery_index)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            boolean requestStoragePerms = requestStoragePermission(PrintDialogFragment.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE, READ_STORAGE_REQUEST_GALLERY);
                            if (!requestStoragePerms) {
                                launchGalleryPicker((HomeActivity) getActivity());
                            }
                        } else {
                            launchGalleryPicker((HomeActivity) getActivity());
                        }
                    } else if (which == getResources().getInteger(R.integer.print_source_web_index)) {
                        // The web source needs no permission and starts the browser screen
                        // directly.
                        Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                        getActivity().startActivity(intent);
                    } else if (which == getResources().getInteger(R.integer.print_source_camera_index)) {
                        // Without a camera, an alert is shown and no permission is requested.
                        if (!AndroidUtils.hasCamera(getActivity())) {
                            AndroidUtils.showAlertDialog(getActivity(), R.string.camera_required_title, R.string.camera_required_body);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // requestCameraPermissions either asks for what is missing or,
                                // when both permissions are held, opens the camera itself.
                                HomeActivity.PrintDialogFragment.requestCameraPermissions(HomeActivity.PrintDialogFragment.this);
                            } else {
                                ((HomeActivity) (getActivity())).openCamera();
                            }
                        }
                    }
                }
            });
            return builder.create();
        }

        /**
         * Asks only for the permissions still missing, all under CAMERA_CAPTURE_REQUEST, so the
         * camera opens from onRequestPermissionsResult once every requested one is granted.
         * Example: CAMERA granted and WRITE_EXTERNAL_STORAGE missing leads to the third branch,
         * which asks for write only. When both are held, the camera opens at once without a
         * request.
         */
        public static void requestCameraPermissions(PrintDialogFragment fragment) {
            if (!PermissionsUtil.permissionGranted(Manifest.permission.CAMERA, (HomeActivity) fragment.getActivity()) && !PermissionsUtil.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, (HomeActivity) fragment.getActivity())) {
                ActivityCompat.requestPermissions((HomeActivity) fragment.getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_CAPTURE_REQUEST);
            } else if (!PermissionsUtil.permissionGranted(Manifest.permission.CAMERA, (HomeActivity) fragment.getActivity())) {
                ActivityCompat.requestPermissions((HomeActivity) fragment.getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_CAPTURE_REQUEST);
            } else if (!PermissionsUtil.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, (HomeActivity) fragment.getActivity())) {
                ActivityCompat.requestPermissions((HomeActivity) fragment.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAMERA_CAPTURE_REQUEST);
            } else {
                ((HomeActivity) (fragment.getActivity())).openCamera();
            }
        }

        /**
         * Returns true when it started a permission request, so the caller must wait for the
         * result, and false when the permission is already held, so the caller may go on. The
         * request is made on the activity rather than the fragment, so the answer arrives in
         * HomeActivity.onRequestPermissionsResult.
         */
        public static boolean requestStoragePermission(PrintDialogFragment fragment, String permission, int requestId) {
            if (!PermissionsUtil.permissionGranted(permission, (HomeActivity) fragment.getActivity())) {
                ActivityCompat.requestPermissions((HomeActivity) fragment.getActivity(), new String[]{permission}, requestId);
                return true;
            }
            return false;
        }
    }

    /**
     * Opens the system document picker for any openable file type. The pick comes back to
     * onActivityResult under READ_STORAGE_REQUEST_DOCUMENTS. onCreate and
     * onRequestPermissionsResult build the same intent.
     */
    public static void launchDocumentPicker(HomeActivity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(intent, READ_STORAGE_REQUEST_DOCUMENTS);
    }

    /**
     * Delegates to the activity's openGallery.
     */
    public static void launchGalleryPicker(HomeActivity activity) {
        activity.openGallery();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_home;
    }

    /**
     * Click handler for the home feature buttons, chosen by view id. Most cases build an intent
     * and break out to the shared startActivity at the end.
     */
    public void onClickFeature(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.print_button:
                // The print button shows the source dialog instead of starting an activity, so it
                // returns before the shared startActivity.
                PrintDialogFragment printDlg = new PrintDialogFragment();
                printDlg.show(getSupportFragmentManager(), "show_print_chooser");
                return;

            case R.id.devices_button:
                intent = new Intent(this, DeviceListActivity.class);
                intent.putExtra("DEVICE_SELECTED_RETURN_BOOLEAN_EXTRA", false);
                break;

            case R.id.print_jobs_button:
                intent = new Intent(this, PrintJobListActivity.class);
                break;

            case R.id.scans_button:
                intent = new Intent(this, ScanListActivity.class);
                break;

            case R.id.scan_button:
                intent = new Intent(this, ScanActivity.class);
                intent.putExtra("SCAN_EXTRA", true);
                break;

            case R.id.about_button:
                intent = new Intent(this, AboutActivity.class);
                break;

            default:
                // Any id not listed shows a toast and returns, since intent has no value on this
                // path.
                Toast.makeText(this, "This feature is coming soon!", Toast.LENGTH_SHORT).show();
                return;
        }
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setIcon(R.drawable.canon_launcher);
        getSupportActionBar().setTitle(R.string.app_name);

        // A process killed while the camera app ran loses capturedFile with the old instance.
        // onSaveInstanceState stored its path, so it is rebuilt here and onActivityResult can
        // still find the picture. The null check keeps a path that is already set.
        if (capturedFile == null && savedInstanceState != null && savedInstanceState.containsKey("captured_camera_file")) {
            Log.d("HomeActivity", "Activity killed before capture complete, restore capture file path...");
            capturedFile = new File(savedInstanceState.getString("captured_camera_file"));
        }

        // Must be assigned before the analytics switch and the license flag are read below.
        // Analytics collection defaults to on when the preference is unset.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Obtain the Firebase Analytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        // Apply the user's analytics preference
        analytics.setAnalyticsCollectionEnabled(this.preferences.getBoolean("enable_analytics", true));

        AndroidUtils.createNotificationChannel(this);

        // The license dialog appears on every start while EULA_ACCEPTED is false. It cannot be
        // cancelled, so only the agree or disagree button closes it, and the two listeners handle
        // that choice.
        if (!preferences.getBoolean("EULA_ACCEPTED", false)) {
            // Both license strings are parsed as HTML and joined into one message.
            CharSequence EULA = TextUtils.concat(Html.fromHtml(getString(R.string.EULA1)), Html.fromHtml(getString(R.string.EULA2)));

            AlertDialog.Builder eula = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setMessage(EULA)
                    .setPositiveButton(R.string.agree, new EulaAcceptListener(this))
                    .setNegativeButton(R.string.disagree, new ExitOnClickListener(this));

            eula.create().show();
        }

        // When started with this action (not when re-created), the activity goes straight to the
        // document picker. If read permission is missing it asks first, and the picker is then
        // opened from onRequestPermissionsResult.
        if (savedInstanceState == null && "android.intent.action.PRINT.FRAGMENT".equals(getIntent().getAction())) {
            // readPerms is set only when read permission is missing, which chooses asking over
            // opening the picker.
            boolean readPerms = false;
            if (!PermissionsUtil.permissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE, this)) {
                readPerms = true;
            }
            if (readPerms) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_STORAGE_REQUEST_DOCUMENTS);
            } else {
                // Read permission is granted, so continue
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, READ_STORAGE_REQUEST_DOCUMENTS);
            }
        }
    }

    /**
     * One callback handles every permission request made by this activity or the print dialog, and
     * the request code picks the action to resume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission asked for must be granted; the camera request can ask for two at once.
        // An empty result array means the request was cancelled and counts as a denial.
        boolean denied = grantResults.length == 0;
        // Example: the camera request for CAMERA and WRITE_EXTERNAL_STORAGE returning [GRANTED,
        // DENIED] sets denied, so only the toast shows and the camera does not open.
        for (int grantResult : grantResults) denied |= grantResult == PackageManager.PERMISSION_DENIED;
        if (denied) {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
        } else {
            // Request codes other than the three listed are ignored.
            switch (requestCode) {
                case READ_STORAGE_REQUEST_GALLERY:
                    openGallery();
                    break;
                case READ_STORAGE_REQUEST_DOCUMENTS:
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, READ_STORAGE_REQUEST_DOCUMENTS);
                    break;
                case CAMERA_CAPTURE_REQUEST:
                    openCamera();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates an empty temp .jpg in the pictures directory, keeps it in capturedFile, and passes
     * its URI in EXTRA_OUTPUT so the camera app writes the picture there. The result returns to
     * onActivityResult under CAMERA_CAPTURE_REQUEST. createTempFile puts a random part between the
     * timestamped prefix and the suffix, so file names do not collide.
     */
    public void openCamera() {
        try {
            File picturesDirectory = AndroidUtils.getCanonPicturesDirectory();
            capturedFile = File.createTempFile(AndroidUtils.createTimestampedName(), ".jpg", picturesDirectory);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, AndroidUtils.getFileUri(capturedFile, getApplicationContext()));

            startActivityForResult(cameraIntent, CAMERA_CAPTURE_REQUEST);
        } catch (IOException ioe) {
            // If the file cannot be created, an error is shown and no camera is launched.
            AndroidUtils.showMessageDialog(this, "Error", "Cannot save data; You may be low on free space.", null);
        }
    }

    /**
     * Offers a chooser of apps that return images, titled from resources. The pick returns under
     * READ_STORAGE_REQUEST_GALLERY.
     */
    public final void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.gallery_chooser_title)), READ_STORAGE_REQUEST_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery and document picks are handled alike: the returned URI becomes the print
        // intent's data. Results other than RESULT_OK, such as a cancelled picker, fall through
        // and do nothing.
        super.onActivityResult(requestCode, resultCode, data);

        // Handle gallery/document picker activity results
        if ((requestCode == READ_STORAGE_REQUEST_GALLERY && resultCode == RESULT_OK) || (requestCode == READ_STORAGE_REQUEST_DOCUMENTS && resultCode == RESULT_OK)) {
            Intent printIntent = getPrintIntent();
            printIntent.setData(data.getData());
            startActivity(printIntent);

            // Handle camera capture activity result
        } else if (requestCode == CAMERA_CAPTURE_REQUEST && resultCode == RESULT_OK) {
            Log.d("HomeActivity", "Looking for captured picture...");
            // capturedFile is null when no path was set or restored, so there is nothing to print.
            if (capturedFile == null) {
                Log.e("HomeActivity", "Captured picture not found...");
                return;
            }
            Log.d("HomeActivity", "Captured picture found, launching print activity...");
            // Make file available in gallery
            {
                // Broadcasts a media scan of the new file so it shows up in gallery apps.
                Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(capturedFile);
                mediaScannerIntent.setData(contentUri);
                this.sendBroadcast(mediaScannerIntent);
            } // Start the Print Activity
            {
                Intent printIntent = getPrintIntent();
                // The print screen gets a file URI built from the absolute path, not the URI that
                // was handed to the camera.
                printIntent.setData(Uri.parse("file://" + capturedFile.getAbsolutePath()));
                startActivity(printIntent);
            }
            // Clearing it stops onSaveInstanceState from saving this path and keeps a later result
            // from reusing it.
            capturedFile = null;
        }
    }

    /**
     * Inflates the settings menu; returning true shows it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.preferences_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the settings item is handled here. Every other item goes to the superclass.
        final int itemId = menuItem.getItemId();

        if (itemId == R.id.menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the home screen to analytics on each resume, including returns from other
        // screens.
        analytics.setCurrentScreen(this, "Home Screen", null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the path only while a capture is pending, that is, set and present on disk.
        // createTempFile already created the file, so it exists even before the camera writes it.
        // The key must match the one onCreate reads.
        if (capturedFile != null && capturedFile.exists()) {
            Log.d("HomeActivity", "Saving captured file to instance state...");
            outState.putString("captured_camera_file", capturedFile.getAbsolutePath());
        }
    }
}
