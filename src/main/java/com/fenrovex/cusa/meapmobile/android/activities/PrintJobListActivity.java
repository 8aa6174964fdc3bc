package com.fenrovex.cusa.meapmobile.android.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.eula.ToolbarActivity;
import app.request.callbacks.PrintJobRefreshListener;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.fragments.PrintJobListFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Activity that shows the print job list.
 */
public class PrintJobListActivity
        extends ToolbarActivity
{
    public PrintJobListFragment printJobListFragment;
    public FirebaseAnalytics analytics;
    @Override
    public int getLayoutId()
    {
        return R.layout.activity_print_job_list;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
analytics = FirebaseAnalytics.getInstance(this);

        // The fragment comes from the layout by id. If it is absent, no jobs are loaded and the
        // clear action does nothing.
        printJobListFragment = (PrintJobListFragment)getSupportFragmentManager().findFragmentById(R.id.printJobListFragment);

        if (printJobListFragment != null)
        {
            // -1 means no list id was passed, so every job is shown.
            long intentJobListId = getIntent().getLongExtra("PRINT_JOB_LIST_ID_EXTRA", -1L);
            if (intentJobListId != -1L)
            {
                printJobListFragment.loadJobs(intentJobListId);
            }
            else
            {
                printJobListFragment.loadAllJobs();
            }

            // When opened from a notification, clear the notifications.
            boolean failed = getIntent().getBooleanExtra("fromNotification", false);
            // Only a launch from a notification sets this extra, despite the variable name.
            if (failed)
            {
                Log.e("PrintJobListActivity", "Clear notifications called from print job");
                printJobListFragment.new ClearNotificationsTask().execute();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.print_job_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.print_list_clear)
        {
            // Clearing runs only after the user confirms; choosing no just closes the dialog.
            if (printJobListFragment != null)
            {
                // Ask for confirmation before clearing the jobs
                new AlertDialog.Builder(printJobListFragment.getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.clearing_jobs)
                        .setMessage(R.string.sure_clear)
                        .setPositiveButton(R.string.yes, new PrintJobRefreshListener(printJobListFragment))
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
            // The item counts as handled even when the fragment is missing.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        analytics.setCurrentScreen(this, "Print Job List Screen", null);
    }
}
