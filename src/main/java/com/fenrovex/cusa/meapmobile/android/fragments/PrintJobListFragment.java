/*
 * Shows print jobs from the local database in an expandable, date-grouped list, either for one
 * device or for all of them, and lets the user cancel, release, reprint or delete a job from a
 * context menu. On attach it registers a receiver for job-status broadcasts and binds to
 * RequestService. Once the service is bound, it either releases the job named in the activity's
 * intent or resets the service's timeouts and starts PrintStatusService. While the fragment is
 * resumed, a timer repeats that reset. Jobs are queried on a background task and pushed into the
 * adapter; broadcasts and deletions reload the list using the stored deviceId.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.fragments.TimeSortedListAdapter;

import app.pairing.util.AndroidUtils;
import app.pairing.util.PrintScanUtils;
import app.pairing.util.ProgressTask;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.PrintActivity;
import com.fenrovex.cusa.meapmobile.android.client.HttpException;
import com.fenrovex.cusa.meapmobile.android.client.service.PrintService;
import com.fenrovex.cusa.meapmobile.android.client.service.PrintStatusService;
import com.fenrovex.cusa.meapmobile.android.client.service.RequestService;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.DaoSession;
import com.fenrovex.cusa.meapmobile.android.database.DeviceManagementUtil;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequest;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequestDao;
import com.fenrovex.cusa.meapmobile.android.util.NotificationUtils;
import com.fenrovex.cusa.meapmobile.android.util.StringUtils;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The instance is retained across configuration changes (see onCreate), so fields such as the
 * adapter, timer and deviceId outlive the views built in onCreateView.
 */
public class PrintJobListFragment extends Fragment {
    private static final String LOG_TAG = "PrintJobListFragment";
    /**
     * Device whose jobs are listed, or -1 for jobs of every device; reloads after a broadcast or a
     * deletion read it to choose between loadAllJobs and loadJobs.
     */
    public long deviceId;
    public JobListAdapter jobAdapter;
    public ExpandableListView jobListView;
    public TextView noJobsTextView;
    /**
     * Maps a job's status string to the label shown in its row; filled in onAttach, before any row
     * can be drawn.
     */
    public Map<String, String> statusLabels;
    /**
     * Set when the bound service connects and cleared on disconnect; the timer task checks it for
     * null, but ReleaseJobTask calls it directly.
     */
    public RequestService requestService = null;
    /**
     * Replaced on every onResume and cancelled on onPause, because a cancelled java.util.Timer
     * cannot be rescheduled.
     */
    public Timer pollTimer;
    public View rootView;
    public StatusReceiver statusReceiver;

    /**
     * Receives the RequestService binding started in onAttach; the intent extra chooses between
     * releasing a held job and resetting timeouts.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            requestService = ((RequestService.LocalBinder) binder).getService();

            // Zero means no release was asked for; only a positive id from the extra takes the
            // release path. For example, an extra of 42 releases job 42, while a missing extra
            // leaves 0 and falls through to the timeout reset.
            long jobToRelease = 0;

            Intent intent = getActivity().getIntent();
            if (intent.hasExtra("RELEASE_PRINT_REQUEST_ID_EXTRA")) {
                jobToRelease = intent.getLongExtra("RELEASE_PRINT_REQUEST_ID_EXTRA", 0);
            }
            if (jobToRelease > 0) {
                // The job is loaded through the service's own DAO, so the release can only start
                // after the binding has delivered requestService.
                new ReleaseJobTask(getActivity()).execute(requestService.printRequestDao.load(jobToRelease));
            } else {
                Log.i(LOG_TAG, "Service Bound, Resetting Poll Timeout");
                requestService.resetTimeouts(getActivity());
                // PrintStatusService is started only when it is not already running, so repeated
                // bindings do not launch it again.
                if (!PrintScanUtils.isPrintServiceRunning(getActivity())) {
                    Intent serviceIntent = new Intent(getActivity(), PrintStatusService.class);
                    getActivity().startService(serviceIntent);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            requestService = null;
        }
    };

    /**
     * Picks the label for a job row: the display name, then the content URI if there is no name,
     * then the fixed text "Unknown File" if both are null.
     */
    public static String getJobName(PrintJobListFragment fragment, PrintRequest job) {
        String name = job.getDisplayName();
        if (name == null) {
            name = job.getContentUri();
        }
        if (name == null) {
            name = "Unknown File";
        }

        return name;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        statusLabels = StringUtils.createPrintStatusLabelMap(activity);
        IntentFilter statusFilter = new IntentFilter("com.fenrovex.cusa.meapmobile.android.PRINT_JOB_STATUS_UPDATED");
        statusReceiver = new StatusReceiver();
        activity.registerReceiver(statusReceiver, statusFilter);

        Intent intent = new Intent(activity, RequestService.class);
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_print_job_list, container, false);
        jobListView = (ExpandableListView) rootView.findViewById(R.id.jobListView);
        // A null indicator hides the default expand and collapse arrow on each date group.
        jobListView.setGroupIndicator(null);
        // A retained fragment keeps its adapter when the view is recreated; the new list shows it.
        if (jobAdapter != null) jobListView.setAdapter(jobAdapter);
        noJobsTextView = (TextView) rootView.findViewById(R.id.noJobsTextView);
        // The empty-state text stays hidden until LoadJobsTask finishes and finds no jobs.
        noJobsTextView.setVisibility(View.GONE);

        // Registering the fragment routes long presses on the list to onCreateContextMenu below.
        jobListView.setOnCreateContextMenuListener(this);
        jobListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // A plain tap on a job opens the same context menu as a long press; returning true
                // marks the click as handled.
                getActivity().openContextMenu(v);
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(statusReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(LOG_TAG, "Cancel Poll Reset Timer");
        // pollTimer is assigned in both onCreate and onResume, so it is non-null here once either has run.
        pollTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "Resume");
        // The timer made in onCreate (or left by onPause) is cancelled before it is replaced.
        pollTimer.cancel();
        // A cancelled java.util.Timer cannot take new tasks, so each run of onResume needs a fresh one.
        pollTimer = new Timer();
        // A delay of 0 runs the reset at once, and then again every JOB_TIMEOUT milliseconds
        // (300000, five minutes, when the preference is unset). The task runs on the timer's
        // thread, not the UI thread.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "Run Poll Reset");
                if (requestService != null) {
                    Log.i(LOG_TAG, "Service Not Null");
                    requestService.resetTimeouts(getActivity());

                    if (!PrintScanUtils.isPrintServiceRunning(getActivity())) {
                        Log.i(LOG_TAG, "Start Status Service");
                        Intent intent = new Intent(getActivity(), PrintStatusService.class);
                        getActivity().startService(intent);
                    }
                }
            }

        }, 0, PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("JOB_TIMEOUT", 300000L));
    }

    /**
     * Sets the -1 "all devices" marker and starts the task with no argument, so its varargs array
     * is empty and the query has no device filter.
     */
    public void loadAllJobs() {
        deviceId = -1;
        new LoadJobsTask().execute();
    }

    /**
     * Stores the device so later reloads keep the same filter, then queries only that device's
     * jobs.
     */
    public void loadJobs(long deviceId) {
        this.deviceId = deviceId;
        new LoadJobsTask().execute(deviceId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();

        // The packed position of the pressed row is split into group and child indexes to find the
        // job in the adapter.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        PrintRequest job = jobAdapter.getChild(
                ExpandableListView.getPackedPositionGroup(info.packedPosition),
                ExpandableListView.getPackedPositionChild(info.packedPosition));

        // The menu group was chosen in onCreateContextMenu from the job's status, and item ids are
        // indexes into that group's string array, so both are compared against integer resources.
        if (item.getGroupId() == getResources().getInteger(R.integer.job_list_menu_active_group)) {
            if (id == getResources().getInteger(R.integer.cancel_index)) {
                // Cancelling is delegated to PrintService, using the job id together with the
                // cancel flag.
                Intent intent = new Intent(getActivity(), PrintService.class);
                intent.putExtra("PRINT_REQUEST_ID_EXTRA", job.getId());
                intent.putExtra("PRINT_REQUEST_CANCEL_EXTRA", true);
                getActivity().startService(intent);
                consumed = true;
            }
        } else if (item.getGroupId() == getResources().getInteger(R.integer.job_list_menu_holding_group)) {
            if (id == getResources().getInteger(R.integer.holding_release_index)) {
                // The release runs in ReleaseJobTask, which shows a progress dialog while it talks
                // to the service.
                new ReleaseJobTask(getActivity()).execute(job);
            } else if (id == getResources().getInteger(R.integer.holding_cancel_index)) {
                Intent intent = new Intent(getActivity(), PrintService.class);
                intent.putExtra("PRINT_REQUEST_ID_EXTRA", job.getId());
                intent.putExtra("PRINT_REQUEST_CANCEL_EXTRA", true);
                getActivity().startService(intent);
                consumed = true;
            }
        } else {
            // Jobs that are already finished can be deleted after a confirmation dialog, or
            // printed again.
            if (id == getResources().getInteger(R.integer.delete_index)) {
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.deleting_job)
                        .setMessage(R.string.sure_delete)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Passing a single id makes DeleteJobsTask delete only this row
                                // and then reload the current list.
                                new DeleteJobsTask().execute(job.getId());
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();

                consumed = true;
            } else if (id == getResources().getInteger(R.integer.print_index)) {
                Intent intent = new Intent(getActivity(), PrintActivity.class);
                // Reprinting hands the job's stored content URI to PrintActivity as the intent
                // data.
                intent.setData(Uri.parse(job.getContentUri()));
                startActivity(intent);
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timer is created here so that the first onResume has a timer to cancel.
        setRetainInstance(true);
        pollTimer = new Timer();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the job list builds a menu, and within it only child rows; long presses on date
        // group headers add no items.
        if (view.getId() == R.id.jobListView) {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                PrintRequest job = jobAdapter.getChild(
                        ExpandableListView.getPackedPositionGroup(info.packedPosition),
                        ExpandableListView.getPackedPositionChild(info.packedPosition));

                String[] menuStrings;
                String jobStatus = job.getStatus();
                int menuGroup;
                // Finished statuses get the "done" menu and "holding" gets the release menu. Any
                // other status, for example "printing" or "waiting", gets the active menu, which
                // offers cancel.
                if (jobStatus.equals("canceled") ||
                        jobStatus.equals("error") ||
                        jobStatus.equals("failed_to_create") ||
                        jobStatus.equals("sent_to_port") ||
                        jobStatus.equals("completed")) {

                    menuStrings = getResources().getStringArray(R.array.job_list_menu_item_done);
                    menuGroup = getResources().getInteger(R.integer.job_list_menu_done_group);
                } else if (jobStatus.equals("holding")) {
                    menuStrings = getResources().getStringArray(R.array.job_list_menu_item_holding);
                    menuGroup = getResources().getInteger(R.integer.job_list_menu_holding_group);
                } else {
                    menuStrings = getResources().getStringArray(R.array.job_list_menu_item_active);
                    menuGroup = getResources().getInteger(R.integer.job_list_menu_active_group);
                }

                for (int i = 0; i < menuStrings.length; i++) {
                    // The item id and order both equal the array index, which is what onContextItemSelected compares
                    // against.
                    menu.add(menuGroup, i, i, menuStrings[i]);
                }
            }
        }
    }

    /**
     * The base adapter groups items by the date returned from getDate; this subclass supplies that
     * date and builds each job's row view.
     */
    public class JobListAdapter extends TimeSortedListAdapter<PrintRequest> {
        public SimpleDateFormat dateFormat;

        public JobListAdapter(Context context) {
            super(context);
            // The pattern gives two-digit month, day and year, separated by slashes.
            dateFormat = new SimpleDateFormat("MM/dd/yy");
        }

        @Override
        public Date getDate(PrintRequest job) {
            Date date = job.getCreated();
            // A job with no creation date is dated now, so it falls into the current date group
            // instead of failing.
            return (date == null) ? new Date() : date;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View itemView, ViewGroup parent) {
            // A recycled row view is reused, and a new one is inflated only when none is passed
            // in.
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.print_job_list_item, null);
            }

            PrintRequest item = getChild(groupPosition, childPosition);
            if (item != null) {
                TextView txtName = (TextView) itemView.findViewById(R.id.jobNameTextView);
                TextView txtStatus = (TextView) itemView.findViewById(R.id.jobStatusTextView);
                TextView txtDate = (TextView) itemView.findViewById(R.id.printTimeTextView);
                ProgressBar jobProgress = (ProgressBar) itemView.findViewById(R.id.jobProgressBar);
                ImageView imageJobStatus = (ImageView) itemView.findViewById(R.id.imageJobStatus);

                if (txtName != null) {
                    txtName.setText(getJobName(PrintJobListFragment.this, item));
                }

                String itemStatus = item.getStatus();
                if (txtStatus != null) {
                    // A status that has no entry in the map yields null, which leaves the status
                    // text empty.
                    txtStatus.setText(statusLabels.get(itemStatus));
                }

                if (txtDate != null) {
                    Date date = item.getCreated();
                    txtDate.setText(dateFormat.format((date == null) ? new Date() : date));
                }
                if (jobProgress != null) {
                    // The progress bar is shown only for the three in-progress statuses; every
                    // other status hides it.
                    if (itemStatus.equals("created") ||
                            itemStatus.equals("printing") ||
                            itemStatus.equals("waiting")) {
                        jobProgress.setVisibility(View.VISIBLE);

                    } else {
                        jobProgress.setVisibility(View.GONE);
                    }
                }

                if (imageJobStatus != null) {
                    // Zero means no icon. Statuses without a case here, such as "printing" or
                    // "waiting", hide the image.
                    int src = 0;
                    if (itemStatus.equals("completed") || itemStatus.equals("sent_to_port")) {
                        src = R.drawable.notification_completed;
                    } else if (itemStatus.equals("canceled")) {
                        src = R.drawable.notification_canceled;
                    } else if (itemStatus.equals("holding")) {
                        src = R.drawable.ic_job_held;
                    } else if (itemStatus.equals("error_recoverable") ||
                            itemStatus.equals("error") ||
                            itemStatus.equals("failed_to_create")) {
                        src = android.R.drawable.ic_dialog_alert;
                    }

                    if (src == 0) {
                        imageJobStatus.setVisibility(View.GONE);
                    } else {
                        imageJobStatus.setImageResource(src);
                        imageJobStatus.setVisibility(View.VISIBLE);
                    }
                }
            }
            return itemView;
        }
    }

    /**
     * Takes an optional device id: with one id it lists only that device's jobs, and with none it
     * lists every job.
     */
    public class LoadJobsTask extends AsyncTask<Long, Long, List<PrintRequest>> {

        @Override
        public List<PrintRequest> doInBackground(Long... deviceIds) {
            // Each run opens its own database helper on the background thread and closes it once
            // the results are in memory.
            DaoMaster.DevOpenHelper printDevHelper = new DaoMaster.DevOpenHelper(getActivity(), "meap-mobile-db", null);
            SQLiteDatabase db = printDevHelper.getReadableDatabase();
            PrintRequestDao printRequestDao = new DaoMaster(db).newSession().getPrintRequestDao();

            List<PrintRequest> printRequests;
            if (deviceIds.length > 0) {
                QueryBuilder<PrintRequest> queryBuilder = printRequestDao.queryBuilder();
                queryBuilder.where(PrintRequestDao.Properties.DeviceId.eq(deviceIds[0]));
                // Ordering by descending id puts the newest jobs first before the adapter groups
                // them by date.
                queryBuilder.orderDesc(PrintRequestDao.Properties.Id);
                printRequests = queryBuilder.list();
            } else {
                QueryBuilder<PrintRequest> queryBuilder = printRequestDao.queryBuilder();
                queryBuilder.orderDesc(PrintRequestDao.Properties.Id);
                printRequests = queryBuilder.list();
            }

            printDevHelper.close();
            return printRequests;
        }

        @Override
        public void onPostExecute(List<PrintRequest> jobs) {
            // The adapter is created on the first load; if the view does not exist yet,
            // onCreateView attaches the retained adapter later.
            if (jobAdapter == null) {
                jobAdapter = new JobListAdapter(getActivity());
                if (jobListView != null) {
                    jobListView.setAdapter(jobAdapter);
                }
            }
            Iterator<PrintRequest> itr = jobs.iterator();

            // The list is rebuilt from scratch on each load: the groups are cleared, then every
            // queried job is added again.
            jobAdapter.clearGroups();

            while (itr.hasNext()) {
                jobAdapter.addItem(itr.next());
            }

            jobAdapter.notifyDataSetChanged();

            if (jobs.size() > 0) {
                noJobsTextView.setVisibility(View.GONE);
                // Only the first date group is opened automatically; the others stay collapsed.
                jobListView.expandGroup(0);
            } else {
                noJobsTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With one id it deletes that single job. With no id it clears the job history for deviceId,
     * or for all devices when deviceId is -1.
     */
    public class DeleteJobsTask extends AsyncTask<Long, Long, Void> {
        @Override
        public Void doInBackground(Long... id) {
            DaoMaster.DevOpenHelper printDevHelper = new DaoMaster.DevOpenHelper(getActivity(), "meap-mobile-db", null);
            SQLiteDatabase db = printDevHelper.getReadableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            DaoSession session = daoMaster.newSession();
            PrintRequestDao printRequestDao = session.getPrintRequestDao();
            if (id.length == 0) {
                if (deviceId == -1) {
                    DeviceManagementUtil.deleteAllJobHistory(session);
                } else {
                    DeviceManagementUtil.deleteJobHistory(deviceId, session);
                }
            } else {
                printRequestDao.deleteByKey(id[0]);
            }

            printDevHelper.close();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Reloads with the same device filter so the list reflects the deletion.
            if (deviceId == -1) {
                loadAllJobs();
            } else {
                loadJobs(deviceId);
            }
        }
    }

    /**
     * Marks canceled or completed jobs that are not yet seen as seen, and dismisses the two
     * print-status notifications.
     */
    public class ClearNotificationsTask extends AsyncTask<Long, Long, Void> {

        @Override
        public Void doInBackground(Long... id) {
            Log.e("ClearNotificationsTask", "Remove notification called");
            DaoMaster.DevOpenHelper printDevHelper = new DaoMaster.DevOpenHelper(getActivity(), "meap-mobile-db", null);
            SQLiteDatabase db = printDevHelper.getReadableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            DaoSession session = daoMaster.newSession();
            PrintRequestDao printRequestDao = session.getPrintRequestDao();

            QueryBuilder<PrintRequest> queryBuilder = printRequestDao.queryBuilder();
            // Both conditions must hold: the status is canceled or completed, and isSeen is false
            // or null.
            queryBuilder.where(
                    queryBuilder.or(PrintRequestDao.Properties.Status.eq("canceled"), PrintRequestDao.Properties.Status.eq("completed")),
                    queryBuilder.or(PrintRequestDao.Properties.IsSeen.eq(false), PrintRequestDao.Properties.IsSeen.isNull())
            );

            queryBuilder.list();

            List<PrintRequest> printRequests = queryBuilder.list();
            for (PrintRequest printRequest : printRequests) {
                printRequest.setIsSeen(true);
                printRequestDao.update(printRequest);
                Log.e("ClearNotificationsTask", "Set: " + printRequest.getDisplayName() + "Status: " + printRequest.getStatus());
            }

            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NotificationUtils.PRINT_CANCELED_STATUS_NOTIFY);
            notificationManager.cancel(NotificationUtils.PRINT_COMPLETE_STATUS_NOTIFY);
            return null;
        }
    }

    /**
     * The constructor passes the "connecting" title and the "releasing" message to ProgressTask
     * for its progress dialog.
     */
    public class ReleaseJobTask extends ProgressTask<PrintRequest, Void, Boolean> {

        public ReleaseJobTask(Context context) {
            super(context, R.string.dialog_connecting_title, R.string.releasing_print_jobs, null);
        }

        @Override
        public Boolean doInBackground(PrintRequest... prs) {
            // A failure on any job makes the result false, but the loop keeps releasing the
            // remaining jobs.
            boolean result = true;
            for (PrintRequest pr : prs) {
                try {
                    // Requires that the service is already bound; both callers start this task
                    // only while requestService is set.
                    requestService.releasePrintJob(pr.getId());
                } catch (HttpException h) {
                    Log.e("ReleasePrintJobTask", "HTTP error " + h.errorCode + " releasing print job - are you logged in?", h);
                    result = false;
                } catch (Exception e) {
                    Log.e("ReleasePrintJobTask", "Unrecoverable error releasing print job: ", e);
                    result = false;
                }
            }
            return result;
        }

        @Override
        public void onPostExecute(Boolean okay) {
            super.onPostExecute(okay);

            // A single error dialog covers every failed job in the batch.
            if (!okay) {
                AndroidUtils.showErrorDialog(getActivity(),
                        R.string.dialog_title_error,
                        R.string.releasing_print_jobs_error,
                        null);
            }
        }
    }

    /**
     * Any job-status broadcast reloads the whole list using the current device filter.
     */
    public class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (deviceId == -1) {
                loadAllJobs();
            } else {
                loadJobs(deviceId);
            }

            intent.hasExtra("PRINT_JOB_STATUS_UPDATED_ID_EXTRA");
        }
    }
}
