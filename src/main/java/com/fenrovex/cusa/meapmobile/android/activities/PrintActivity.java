package com.fenrovex.cusa.meapmobile.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.eula.ToolbarActivity;
import app.fragments.FragmentsPagerAdapter;
import app.pairing.util.AndroidUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.apache.commons.io.FileUtils;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.BadJobException;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.DeviceInfoStaleException;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.PrintJobTooLargeException;
import com.fenrovex.cusa.meapmobile.android.client.service.exception.SessionExpiredException;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;
import com.fenrovex.cusa.meapmobile.android.database.Capability;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequest;
import com.fenrovex.cusa.meapmobile.android.fragments.DeviceLoginFragment;
import com.fenrovex.cusa.meapmobile.android.fragments.JobOptionsFragment;
import com.fenrovex.cusa.meapmobile.android.fragments.NetworkCheckFragment;
import com.fenrovex.cusa.meapmobile.android.fragments.PreviewPaneFragment;
import com.fenrovex.cusa.meapmobile.android.fragments.RequestFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Print screen for shared or opened content. Whether the layout has a printSecondaryArea view
 * decides the mode: without it (narrow) preview and options are tabs in a ViewPager, and with it
 * (wide) both panes show side by side. Many methods branch on secondaryArea being null for this
 * reason.
 */
public class PrintActivity
    extends ToolbarActivity
    implements PreviewPaneFragment.PreviewCallbacks,
    DeviceLoginFragment.DeviceSelectionListener,
    JobOptionsFragment.OnDeviceSelectedListener,
    RequestFragment.Callback
{
    /**
     * Set when the content cannot be previewed; saved so that a narrow layout rebuilt from state
     * leaves out the preview tab.
     */
    public boolean noPreview = false;

    public FragmentsPagerAdapter pagerAdapter;

    public FragmentManager fragmentManager = null;
    public DeviceLoginFragment deviceLoginFragment;
    public PreviewPaneFragment previewPaneFragment;
    public JobOptionsFragment jobOptionsFragment;
    public NetworkCheckFragment networkCheckFragment;
    public RequestFragment requestFragment;
    public ViewPager viewPager;
    public View secondaryArea;
    public File tempFile;
    /**
     * Set once the user has answered the web print dialog, and saved, so the question is not asked
     * again after recreation.
     */
    public boolean textAlertShown = false;
    public WriteTextToTempFileTask textWriteTask;

    private static final String TAG = "PrintActivity";

    public FirebaseAnalytics analytics;
    /**
     * Fragments are looked up by tag first so that instances kept across recreation are reused
     * rather than duplicated. These tags must match the ones used when the fragments are added.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.v(TAG, "OnCreate");
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);

        fragmentManager = getSupportFragmentManager();
        secondaryArea = findViewById(R.id.printSecondaryArea);

        deviceLoginFragment = (DeviceLoginFragment)fragmentManager.findFragmentByTag("DEVICE_LOGIN_FRAGMENT");
        jobOptionsFragment = (JobOptionsFragment)fragmentManager.findFragmentByTag("JOB_OPTIONS_FRAGMENT");
        previewPaneFragment = (PreviewPaneFragment) fragmentManager.findFragmentByTag("previewPaneFragment");
        networkCheckFragment = (NetworkCheckFragment)fragmentManager.findFragmentByTag("networkCheckFragment");
        requestFragment = (RequestFragment)fragmentManager.findFragmentByTag("requestFragment");

        // Create PreviewFragment if it doesn't exist yet
        if (previewPaneFragment == null) {
            Log.i(TAG, "Creating new PreviewPaneFragment");
            previewPaneFragment = new PreviewPaneFragment();
            previewPaneFragment.setRetainInstance(true);
        }

        // A shared item arrives in EXTRA_STREAM and any other launch in the intent data. Either
        // may be null, for example when only text is shared.
        Intent launchIntent = getIntent();
        Uri previewUri = null;
        if (Intent.ACTION_SEND.equals(launchIntent.getAction()))
        {
            previewUri = (Uri) launchIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        else
        {
            previewUri = launchIntent.getData();
        }
        previewPaneFragment.setPreviewUri(previewUri);

        // Create DeviceFragment if it doesn't exist yet
        if (deviceLoginFragment == null)
        {
            deviceLoginFragment = new DeviceLoginFragment();
            deviceLoginFragment.setRetainInstance(true);
        }
        // Applied on every creation, including to a reused fragment.
        deviceLoginFragment.mode = 1;
        // Create JobOptionsFragment if it doesn't exist yet
        if (jobOptionsFragment == null)
        {
            jobOptionsFragment = new JobOptionsFragment();
            jobOptionsFragment.setRetainInstance(true);
        }

        // Create NetworkCheckFragment if it doesn't exist yet
        if (networkCheckFragment == null)
        {
            networkCheckFragment = new NetworkCheckFragment();
            networkCheckFragment.setRetainInstance(true);
        }

        // Create RequestFragment if it doesn't exist yet
        if (requestFragment != null)
        {
            if (requestFragment.isDetached())
            {
                FragmentTransaction transaction;
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.attach(requestFragment);
                transaction.commit();
            }
        }
        else
        {
            requestFragment = new RequestFragment();
            requestFragment.setRetainInstance(true);
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Added without a container view under the tag looked up above, so a recreated
            // activity finds it instead of adding a second one.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(requestFragment, "requestFragment");
            transaction.commit();
        }

        if (secondaryArea == null)
        {
            // This is a "narrow" (phone size) screen, so create a viewpager containing
            // fragments which replace each other

            ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
            ArrayList<String> mTitleList = new ArrayList<String>();

            // Whether the print tab was requested by the saved state or the intent (not used further)
            boolean startOnPrintTab = (savedInstanceState != null && savedInstanceState.getBoolean("printTabSelected", false))
                    || getIntent().hasExtra("extra_select_print_tab")
                    || getIntent().hasExtra("extra_no_preview");

            // If we're restoring state, then the saved state will determine whether or not
            // to remove the preview tab
            if (savedInstanceState != null)
            {
                // Only the narrow layout reads noPreview from saved state.
                if (savedInstanceState.getBoolean("noPreview", false))
                    noPreview = true;
            }
            // A fresh start always gets a preview tab, even if the content later proves
            // unsupported; only restored state can drop it. With the preview tab present, it is
            // index 0 and options is index 1, which the OK handler relies on.
            if (savedInstanceState == null)
            {
                // Vertical scrolling setup
                mFragments.add(previewPaneFragment);
                mTitleList.add(getResources().getString(R.string.preview));
                Log.i(TAG, "Add preview tab no saved instance");
            }
            else if (!savedInstanceState.getBoolean("noPreview", false))
            {
                mFragments.add(previewPaneFragment);
                mTitleList.add(getResources().getString(R.string.preview));
                Log.i(TAG, "Add preview tab saved instance");
            }

            mFragments.add(jobOptionsFragment);
            mTitleList.add(getResources().getString(R.string.settings));

            pagerAdapter = new FragmentsPagerAdapter(getSupportFragmentManager(), mFragments, mTitleList);
            viewPager = (ViewPager) findViewById(R.id.printviewpager);
            viewPager.setAdapter(pagerAdapter);

            TabLayout tabLayout = (TabLayout) findViewById(R.id.print_pager_tab);
            tabLayout.setupWithViewPager(viewPager);
            // Attach the network check and device login fragments when the options tab is selected
            ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position)
                {
                    // The network check and device login fragments are attached only once the
                    // options tab is shown, not at startup. The commit runs on every page change
                    // even when nothing was added, and invalidateOptionsMenu() follows every change.
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    if (isJobOptionsTabSelected() && (jobOptionsFragment != null))
                    {
                        if (!networkCheckFragment.isAdded())
                        {

                            transaction.add(networkCheckFragment, "networkCheckFragment");
                        }

                        if (!deviceLoginFragment.isAdded())
                        {
                            transaction.add(deviceLoginFragment, "DEVICE_LOGIN_FRAGMENT");
                        }
                    }

                    transaction.commit();
                    PrintActivity.this.invalidateOptionsMenu();
                }
            };
            viewPager.addOnPageChangeListener(pageChangeListener);
        }
        else
        {
            // This is a "wide" (tablet size) screen, so create a single screen with both
            // fragments side by side with print display options on the left, and preview on
            // the right.

            FragmentTransaction transaction;
            transaction = fragmentManager.beginTransaction();
            // Only add the fragments if they are not there yet.
            if ((fragmentManager.findFragmentByTag("JOB_OPTIONS_FRAGMENT") == null) &&
                (fragmentManager.findFragmentByTag("previewPaneFragment") == null))
            {
                transaction.add(R.id.printMainArea, jobOptionsFragment, "JOB_OPTIONS_FRAGMENT");
                transaction.add(R.id.printSecondaryArea, previewPaneFragment,"previewPaneFragment");
            }
            else
            {
                // Already present after recreation, so they are passed to attach() rather than added a
                // second time.
                transaction.attach(jobOptionsFragment);
                transaction.attach(previewPaneFragment);
            }

            // Unlike the narrow layout, these two are attached at once because the options pane is
            // always visible.
            if (!networkCheckFragment.isAdded())
            {
                transaction.add(networkCheckFragment, "networkCheckFragment");
            }
            if (!deviceLoginFragment.isAdded())
            {
                transaction.add(deviceLoginFragment, "DEVICE_LOGIN_FRAGMENT");
            }
            transaction.commit();
            // Hide the preview area when there is no preview
            if ((noPreview) || (getIntent().hasExtra("extra_no_preview")))
            {
                secondaryArea.setVisibility(View.GONE);
            }
        }

        if ((savedInstanceState != null) && (savedInstanceState.containsKey("textAlertShown")))
        {
            textAlertShown = savedInstanceState.getBoolean("textAlertShown");
        }

        if ((savedInstanceState != null) && (savedInstanceState.containsKey("tempFilePath")))
        {
            // A saved path whose file is gone is dropped, so startPrint falls back to the intent
            // content and writeTextToTempFile can write a new file.
            tempFile = new File(savedInstanceState.getString("tempFilePath"));

            if (!tempFile.exists())
            {
                tempFile = null;
            }
        }
        Log.d(TAG, "OnCreate Finished");
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_print;
    }

    @Override
    public void onDeviceSelected(CanonDevice device)
    {
        // The chosen device is handed to the options fragment to be shown as unsupported.
        jobOptionsFragment.unsupportedDevice = device;
        jobOptionsFragment.showUnsupportedMessage();

        // If we're in the 1-pane (vertical) mode, we may be moving to a supported device now, so invalidate
        // the options menu so the OK button reflects the new status.
        invalidateOptionsMenu();
    }

    @Override
    public void onDeviceReady(CanonDevice device, Map<String, List<Capability>> capabilities)
    {
        if (networkCheckFragment != null)
        {
            // Reset so that checkNetwork runs a fresh check for the newly ready device rather than
            // keeping an earlier result.
            networkCheckFragment.networkChecked = false;
            networkCheckFragment.checkNetwork();
        }

        if (jobOptionsFragment != null)
        {
            jobOptionsFragment.setDevice(device, capabilities);
        }

        // If we're in the 1-pane (vertical) mode, we may be moving to a supported device now, so invalidate
        // the options menu so the OK button reflects the new status.
        invalidateOptionsMenu();
    }


    /**
     * Hides the preview pane only in the wide layout. In the narrow layout the tab stays until
     * recreation, when the saved noPreview drops it.
     */
    @Override
    public void onUnsupported()
    {
        if (secondaryArea != null)
        {
            secondaryArea.setVisibility(View.GONE);
        }
        noPreview = true;
    }


    @Override
    public void onLoadError()
    {

        // Nothing can be printed without loaded content, so dismissing the dialog closes the
        // screen.
        AndroidUtils.showErrorDialog(this,
                                     R.string.err,
                                     R.string.unsupported_file_error,
                                     new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
    }

    @Override
    public void onAccessDenied()
    {
        DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                PrintActivity.this.finish();
            }
        };
        // As with a load error, dismissing the dialog closes the screen.
        AndroidUtils.showErrorDialog(this, R.string.dialog_title_error, R.string.content_provider_security_error, cl);
    }

    @Override
    public void onError(Exception e)
    {
        // if there's a session error in the middle of a job submission,
        // we should know about, and fix it.
        if (e instanceof SessionExpiredException)
        {
            // Session expiry and stale device data are handed to the device login fragment to
            // recover from, with no error dialog.
            deviceLoginFragment.showSecurityDialog();
        }

        // The device information is stale.
        else if (e instanceof DeviceInfoStaleException)
        {
            // Restart the device update
            deviceLoginFragment.startUpdateTask();
        }
        else
        {
            // Any other exception falls back to the network error message.
            int errMsgId = R.string.network_error;
            if (e instanceof PrintJobTooLargeException)
            {
                errMsgId = R.string.space_error;
            }
            else if (e instanceof SecurityException)
            {
                errMsgId = R.string.content_provider_security_error;
            }
            else if (e instanceof BadJobException)
            {
                // Probably a database error
                errMsgId = R.string.database_error;
            }

            AndroidUtils.showAlertDialog(this, R.string.dialog_title_error, errMsgId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.print_scan_dialog, menu);

        MenuItem okButton = menu.findItem(R.id.okay);
        // In the narrow layout OK is enabled on the preview tab, where it only moves to options,
        // or on the options tab once capabilities are shown. In the wide layout only the
        // capabilities matter. Either way it stays disabled while shared text is being written.
        if (secondaryArea == null)
        {
            // Enabled on the preview tab, or on the options tab once the capabilities are shown.
            okButton.setEnabled(textWriteTask == null && (isPreviewTabSelected() || (isJobOptionsTabSelected() && deviceLoginFragment.capabilitiesShown)));
        }
        else
        {
            okButton.setEnabled(textWriteTask == null && deviceLoginFragment.capabilitiesShown);
        }

        MenuItem updateButton = menu.findItem(R.id.update_device_action);
        //Show the update list button always in the Options tab. Even when the device is not yet registered.
        boolean shouldBeShown = (secondaryArea != null || !isPreviewTabSelected());
        updateButton.setEnabled(shouldBeShown);
        updateButton.setVisible(shouldBeShown);
        //The preview tab is the only one that doesn't show the Update list button.
        return true;
    }

    /**
     * False whenever there is no pager, which covers the whole wide layout. isPreviewTabSelected
     * behaves the same way.
     */
    public final boolean isJobOptionsTabSelected()
    {
        return (jobOptionsFragment != null
                && pagerAdapter != null
                && viewPager != null
                && pagerAdapter.getItem(viewPager.getCurrentItem()) == jobOptionsFragment);
    }

    public final boolean isPreviewTabSelected()
    {

        return (previewPaneFragment != null
        && pagerAdapter != null
        && viewPager != null
        && pagerAdapter.getItem(viewPager.getCurrentItem()) == previewPaneFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.cancel:
                finish();
                return true;

            // In the wide layout OK goes straight to startPrint; the menu keeps it disabled until
            // capabilities are shown.
            case R.id.okay:

                // Vertical screen layout
                if (secondaryArea == null)
                {
                    // Okay from preview tab just switches to options tab
                    if (isPreviewTabSelected())
                    {
                        // Index 1 is the options tab only while the preview tab sits at index 0.
                        viewPager.setCurrentItem(1);
                        return true;
                    }

                    // Okay from anything other than the print tab is no doing anything
                    if (!isJobOptionsTabSelected())
                    {
                        return true;
                    }
                }

                // Start the print with the selected job options
                startPrint(this.jobOptionsFragment.buildPrintRequest());
                return true;

            case R.id.update_device_action:

                deviceLoginFragment.startUpdateTask();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        analytics.setCurrentScreen(this, "Print Screen", null);
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("printTabSelected", isJobOptionsTabSelected());
        outState.putBoolean("noPreview", noPreview);
        outState.putBoolean("textAlertShown", textAlertShown);

        // Only the path of an existing file is saved, and onCreate checks it again on restore.
        if (tempFile != null && tempFile.exists())
        {
            outState.putString("tempFilePath", tempFile.getAbsolutePath());
        }
    }

    /**
     * Does nothing when a temp file already exists, so repeated onStart calls or a restored file
     * do not write the text again.
     */
    public final void writeTextToTempFile(String text)
    {
        if (tempFile == null || !tempFile.exists())
        {
            textWriteTask = new WriteTextToTempFileTask();
            textWriteTask.execute(text);
        }
    }

    /**
     * Runs each time the screen becomes visible, not only on first launch. The textAlertShown flag
     * and the temp file check keep the dialog and the write from repeating.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Handle text that was shared to the application
        if (Intent.ACTION_SEND.equals(getIntent().getAction()) && getIntent().hasExtra(Intent.EXTRA_TEXT))
        {
            String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);

            try
            {
                Log.d(TAG, "Checking if shared text is a URL: " + text);
                // Built only to test whether the text parses as a URL; the object is discarded.
                new URL(text);

                // Shared text is URL, so give the user option to print web page instead
                if (!textAlertShown)
                {
                    showWebPrintDialog(text);
                }
                else
                {
                    // Alert was already shown, so just write out the text
                    writeTextToTempFile(text);
                }
            }
            catch (MalformedURLException e)
            {
                // Shared text is not URL, so just write out text as is
                Log.d(TAG, "Shared text is not a URL. Extract as usual.");
                writeTextToTempFile(text);
            }
        }
    }

    public final void showWebPrintDialog(final String url)
    {
        final PrintActivity activity = this;

        // Not cancelable, so the user must choose, and either choice sets textAlertShown.
        new AlertDialog.Builder(this)
               .setTitle(R.string.title_web_print)
               .setMessage(getResources().getString(R.string.alert_web_print, url))
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
               {

                   @Override
                   public void onClick(DialogInterface dialog, int which)
                   {
                       // Handle URL in web browser if user chooses yes
                       textAlertShown = true;
                       Intent webIntent = new Intent(activity, WebBrowserActivity.class);
                       webIntent.setData(Uri.parse(url));
                       startActivity(webIntent);
                       // The browser screen takes over, so this one closes.
                       finish();
                   }
               })
               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
               {

                   @Override
                   public void onClick(DialogInterface dialog, int which)
                   {
                       textAlertShown = true;
                       // Declining prints the URL text itself.
                       writeTextToTempFile(url);
                   }
               })
               .setCancelable(false)
               .show();
    }

    /**
     * Writes shared text to a timestamped .txt file in the app cache directory, then points the
     * preview at it.
     */
    public class WriteTextToTempFileTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        public Boolean doInBackground(String... params)
        {
            Boolean writeOk = false;

            try
            {
                String text = params[0];
                File tempFile = File.createTempFile(AndroidUtils.createTimestampedName(), ".txt", AndroidUtils.getCacheDirectory(PrintActivity.this));
                FileUtils.writeStringToFile(tempFile, text);
                // Assigned on the background thread; onPostExecute reads it on the main thread.
                PrintActivity.this.tempFile = tempFile;
                writeOk = true;
            }
            catch (Exception e)
            {
                // Any failure is logged and reported as false instead of thrown.
                Log.e("WriteTextToTempFileTask", "Error writing out text file: ", e);
            }

            return writeOk;
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            invalidateOptionsMenu();
        }

        @Override
        public void onCancelled()
        {
            super.onCancelled();
            // Cleared when the task ends, whether it was cancelled or completed.
            textWriteTask = null;
            invalidateOptionsMenu();
        }

        @Override
        public void onPostExecute(Boolean writeOk)
        {
            super.onPostExecute(writeOk);
            // Without the written file there is nothing to preview or print.
            if (!writeOk) onLoadError();
            else
            {
                previewPaneFragment.setPreviewUri(AndroidUtils.getFileUri(tempFile, getApplicationContext()));
                previewPaneFragment.startLoadingPreview();
            }
            textWriteTask = null;
            invalidateOptionsMenu();
        }
    }

    // Sends the shared content with the given job options to the request fragment.
    public void startPrint(PrintRequest pr)
    {
        String contentUri;

        // A written temp file takes precedence over the intent content, because shared text has no
        // stream of its own.
        if ((tempFile != null) && (tempFile.exists()))
        {
            Uri uri = AndroidUtils.getFileUri(tempFile, getApplicationContext());
            contentUri = uri.toString();
        }
        else
        {
            if (Intent.ACTION_SEND.equals(getIntent().getAction()))
            {
                contentUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM).toString();
            }
            else
            {
                contentUri = getIntent().getData().toString();
            }
        }
        pr.setContentUri(contentUri);
        // A fresh task is needed each time, because an AsyncTask instance can be executed only
        // once.
        requestFragment.printTask = requestFragment.new PrintTask();
        requestFragment.printTask.execute(pr);
        Bundle bundle = new Bundle();
        bundle.putString("activity", "Start Print");
        bundle.putString("action", "Print");
        String analyticsLabel = "Start Print";
        // Spaces become underscores in the event name: "Start Print" gives "Start_Print".
        analytics.logEvent(analyticsLabel.replaceAll(" ", "_"), bundle);
    }

    @Override
    public void onDeviceButtonClicked()
    {
        deviceLoginFragment.openDeviceList();
    }

    @Override
    public void onFinished()
    {
        // After the update, moves to the job list and closes the print screen.
        Intent jobListActivityIntent = new Intent(this, PrintJobListActivity.class);
        startActivity(jobListActivityIntent);
        finish();
    }
}
