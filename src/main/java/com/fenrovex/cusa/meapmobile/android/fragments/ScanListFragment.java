/*
 * Shows stored scan requests in an expandable list, keeps the list current, and runs per-scan
 * actions from a context menu. ScanRequestLoader reads rows from the greenDAO database on a
 * background thread and refills the shared adapter on the UI thread. The update receiver,
 * registered from onAttach, and ScanRequestDeleter both start a new load with the filter kept in
 * scanFilterId. Menu actions either start a service with a cancel flag, open another activity or
 * share target for the saved file, or confirm and run a delete. onStart binds RequestService, and
 * the connection callback may start ScanStatusService.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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

import app.pairing.util.AndroidUtils;
import app.pairing.util.PrintScanUtils;
import app.fragments.TimeSortedListAdapter;
import app.content.ContentObject;
import app.content.handler.GalleryContentHandler;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.PrintActivity;
import com.fenrovex.cusa.meapmobile.android.client.service.MultiDownloadService;
import com.fenrovex.cusa.meapmobile.android.client.service.RequestService;
import com.fenrovex.cusa.meapmobile.android.client.service.ScanService;
import com.fenrovex.cusa.meapmobile.android.client.service.ScanStatusService;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequest;
import com.fenrovex.cusa.meapmobile.android.database.ScanRequestDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScanListFragment extends Fragment
{
    /**
     * Holds -1 after reloadAllScans, or the device id after loadScansForDevice. The receiver and
     * the deleter read it to repeat the same query, so a list filtered to one device stays
     * filtered after a status broadcast or a delete.
     */
    public long scanFilterId;

    /**
     * These views are null until onCreateView runs, and they are replaced each time the view is
     * recreated. The loader's onPostExecute writes to them directly.
     */
    public View rootView;
    public ExpandableListView scanListView;
    public TextView noScansTextView;

    /**
     * Stays null until the first ScanRequestLoader.onPostExecute creates it. Every later load
     * reuses it, and because the fragment is retained it outlives view recreation.
     */
    public ScanRequestAdapter adapter;

    /**
     * Maps raw status codes to display labels. It is built in onAttach from two resource arrays paired by
     * index.
     */
    public Map<String, String> statusLabels;

    /**
     * The same instance must reach unregisterReceiver in onDetach, so it is kept in a field rather
     * than created inline.
     */
    public ScanUpdateReceiver updateReceiver;

    /**
     * Set when the binding connects and cleared on disconnect. onStart binds only while it is
     * null.
     */
    public RequestService requestService;

    /**
     * Builds the status label map and registers the update receiver on the given activity. onDetach
     * unregisters this same receiver object, so the two calls must stay paired.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Codes and labels pair by index, and the loop runs over the code array, so the label
        // array must be at least as long. A code listed twice keeps its last label.
        Map<String, String> statusLabels = new HashMap<>();

        String[] statusCodes = activity.getResources().getStringArray(R.array.scan_status_codes);
        String[] statusNames = activity.getResources().getStringArray(R.array.scan_status_labels);

        for (int i = 0; i < statusCodes.length; i++)
        {
            statusLabels.put(statusCodes[i], statusNames[i]);
        }

        this.statusLabels = statusLabels;

        // Only this action triggers a reload. The receiver reads nothing from the broadcast
        // itself.
        IntentFilter filter =
                new IntentFilter("com.fenrovex.cusa.meapmobile.android.SCAN_JOB_STATUS_UPDATED");

        this.updateReceiver = new ScanUpdateReceiver();

        activity.registerReceiver(this.updateReceiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The retained instance keeps adapter, scanFilterId and requestService when the activity
        // is recreated. That is why onCreateView reattaches an existing adapter and why onStart
        // may skip binding.
        this.setRetainInstance(true);
    }

    /**
     * Inflates the layouts for the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState)
    {
        this.rootView = inflater.inflate(R.layout.fragment_scan_list, container, false);

        this.scanListView = (ExpandableListView)this.rootView.findViewById(R.id.scanListView);
        this.scanListView.setGroupIndicator(null);
        // A retained fragment keeps its adapter when the view is recreated; the new list shows it.
        if (adapter != null) scanListView.setAdapter(adapter);
        this.noScansTextView = this.rootView.findViewById(R.id.noScansTextView);
        // Stays hidden until a load finishes. onPostExecute shows it only when the query returned
        // no rows.
        noScansTextView.setVisibility(View.GONE);

        // create a context menu
        this.scanListView.setOnCreateContextMenuListener(this);
        // Tapping a scan opens the same menu as a long press, so onCreateContextMenu and onContextItemSelected handle
        // every per-scan action. Returning true marks the click as consumed.
        scanListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {

            @Override
            public boolean onChildClick(ExpandableListView parent,
                                        View v,
                                        int groupPosition,
                                        int childPosition,
                                        long id)
            {

                getActivity().openContextMenu(v);

                return true;
            }
        });

        return this.rootView;
    }

    /**
     * Because the instance is retained, this runs only when the fragment is finally destroyed, not
     * on each configuration change, so the service binding lasts across rotations.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Releases the service binding made in onStart.
        this.getActivity().unbindService(this.serviceConnection);
    }

    /**
     * Stops listening to scan list servie updates.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();

        // Balances the registerReceiver call in onAttach.
        this.getActivity().unregisterReceiver(this.updateReceiver);
    }

    /**
     * Returns the scan icon resource for the given scan request.
     */
    public static int getScanIconResource(ScanRequest scanRequest)
    {
        int imageResource = 0;

        if ("application/pdf".equalsIgnoreCase(scanRequest.getMimeType()))
        {
            imageResource = R.drawable.pdf;
        }
        else if ("image/jpg".equalsIgnoreCase(scanRequest.getMimeType()))
        {
            if (scanRequest.getNumberOfPages() > 1)
            {
                imageResource = R.drawable.ic_photo_multi;
            }
            else
            {
                imageResource = R.drawable.ic_photo;
            }
        }
        else if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equalsIgnoreCase(scanRequest.getMimeType()))
        {
            imageResource = R.drawable.ic_docx;
        }
        else if ("application/vnd.openxmlformats-officedocument.presentationml.presentation".equalsIgnoreCase(scanRequest.getMimeType()))
        {
            imageResource = R.drawable.ic_pptx;
        }
        else if ("application/vnd.ms-xpsdocument".equalsIgnoreCase(scanRequest.getMimeType()))
        {
            imageResource = R.drawable.ic_xps;
        }
        else if ("image/tiff".equalsIgnoreCase(scanRequest.getMimeType()))
        {
            imageResource = R.drawable.ic_photo;
        }

        return imageResource;
    }

    /**
     * Gets the user-specifiec display name for the scan, or the saved URI
     * of the scan request.
     */
    public static String getScanDisplayName(ScanRequest request)
    {
        String displayName = request.getDisplayName();
        if (displayName == null)
        {
            displayName = request.getSavedUri();
        }
        if (displayName == null)
        {
            displayName = "Unknown File";
        }
        return displayName;
    }

    /**
     * Creates a context menu contextually for the selected scan.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        // Only the scan list registers this fragment as its context-menu listener. Only child rows
        // get a menu, so a long press on a group header adds nothing.
        if (v.getId() == R.id.scanListView)
        {
            ExpandableListView.ExpandableListContextMenuInfo info =
                    (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
            {

                int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);

                // The packed position indexes the adapter's groups as they are at the moment the
                // menu opens, so the request matches the row shown.
                ScanRequest request =
                        this.adapter.getChild(groupPosition, childPosition);

                // add the Title to the menu
                String displayName = request.getDisplayName();
                if (displayName == null)
                {
                    displayName = request.getSavedUri();
                }
                if (displayName == null)
                {
                    displayName = "Unknown File";
                }
                menu.setHeaderTitle(displayName);

                String[] actionItems = null;
                int menuGroupId = 0;

                String requestStatus = request.getStatus();

                // The status picks which resource array of actions is offered and which group id
                // tags them. onContextItemSelected dispatches on that group id first. A status not
                // listed here leaves actionItems null, so the menu shows only its header title.
                switch (requestStatus)
                {
                    case "canceled":
                    case "download_canceled":
                    case "failed_to_create":
                    case "failed_to_download":
                    case "failed":
                        // this is a failed status 'group'
                        actionItems = this.getResources().getStringArray(R.array.scan_list_menu_item_done);
                        menuGroupId = this.getResources().getInteger(R.integer.scan_list_menu_item_done_group);
                        break;
                    case "scanning":
                    case "error_recoverable":
                    case "created":
                        // this is a initial status 'group'
                        actionItems = this.getResources().getStringArray(R.array.scan_list_menu_item_scanning);
                        menuGroupId = this.getResources().getInteger(R.integer.scan_list_menu_item_scanning_group);
                        break;
                    case "download_completed":
                        // this is a completed status
                        actionItems = this.getResources().getStringArray(R.array.scan_list_menu_item_downloaded);
                        menuGroupId = this.getResources().getInteger(R.integer.scan_list_menu_item_downloaded_group);
                        break;
                    case "completed":
                        // this is a downloading status
                        actionItems = this.getResources().getStringArray(R.array.scan_list_menu_item_downloading);
                        menuGroupId = this.getResources().getInteger(R.integer.scan_list_menu_item_downloading_group);
                        break;
                    default:
                        break;
                }

                if (actionItems != null)
                {
                    for (int i = 0; i < actionItems.length; i++)
                    {
                        // Each item id and its order are the item's index in the resource array.
                        // The *_index integers that onContextItemSelected compares against must equal positions in the
                        // matching array.
                        menu.add(menuGroupId, i, i, actionItems[i]);
                    }

                    // Items are removed by id, so the ids of the remaining items stay unchanged
                    // and onContextItemSelected still matches them.
                    if (menuGroupId ==
                        this.getResources().getInteger(R.integer.scan_list_menu_item_downloaded_group))
                    {
                        // Word and PowerPoint print is not supported from the app, so remove them
                        if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equalsIgnoreCase(request.getMimeType()) ||
                            "application/vnd.openxmlformats-officedocument.presentationml.presentation".equalsIgnoreCase(request.getMimeType()))
                        {
                            // Example: a downloaded .docx keeps every item of the downloaded array
                            // except the one whose id equals print_downloaded_scan_index.
                            int printIndex =
                                    this.getResources().getInteger(R.integer.print_downloaded_scan_index);

                            if (menu.findItem(printIndex) != null)
                            {
                                menu.removeItem(printIndex);
                            }
                        }

                        // we can't print or share multi-page gallery files from the app, so remove the option for those
                        if ("image/jpg".equalsIgnoreCase(request.getMimeType()) &&
                            request.getNumberOfPages() > 1)
                        {
                            // A downloaded JPEG with 2 or more pages loses both the print and the
                            // share items. A single-page JPEG keeps them.
                            int printIndex =
                                    this.getResources().getInteger(R.integer.print_downloaded_scan_index);

                            if (menu.findItem(printIndex) != null)
                            {
                                menu.removeItem(printIndex);
                            }

                            int shareIndex =
                                    this.getResources().getInteger(R.integer.share_downloaded_scan_index);


                            if (menu.findItem(shareIndex) != null)
                            {
                                menu.removeItem(shareIndex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Executes the appropriate action based on the menu item selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The group id records which status set built the menu. The item id is the position in
        // that set's array, and it is compared against the *_index integers below.
        int menuItemId = item.getItemId();
        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

        int selectedItemGroupPosition =
                ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int selectedItemChildPosition =
                ExpandableListView.getPackedPositionChild(info.packedPosition);

        // Looked up again from the menu info at selection time. It is final so the dialog's click
        // listener can still use it after this method returns.
        final ScanRequest selectedScanRequest =
                this.adapter.getChild(selectedItemGroupPosition, selectedItemChildPosition);

        if (item.getGroupId() ==
            this.getResources().getInteger(R.integer.scan_list_menu_item_done_group))
        {
            if (menuItemId ==
                this.getResources().getInteger(R.integer.delete_scan_index))
            {
                // Deletion waits for confirmation. Choosing no simply closes the dialog. Choosing
                // yes runs ScanRequestDeleter, which reloads the list afterwards.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.deleting_scan)
                        .setMessage(R.string.sure_delete_scan)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                new ScanRequestDeleter().execute(selectedScanRequest.getId());
                            }
                        })
                        .setNegativeButton(R.string.no, null);
                alertBuilder.show();

                return true;
            }

            // unknown action
            return false;
        }

        if (item.getGroupId() ==
            this.getResources().getInteger(R.integer.scan_list_menu_item_downloaded_group))
        {
            if (menuItemId ==
                this.getResources().getInteger(R.integer.delete_downloaded_scan_index))
            {
                // Same confirm-then-delete flow as for failed scans. The item id here is compared
                // against the downloaded set's own index, delete_downloaded_scan_index.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.deleting_scan)
                        .setMessage(R.string.sure_delete_scan)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                new ScanRequestDeleter().execute(selectedScanRequest.getId());
                            }
                        })
                        .setNegativeButton(R.string.no, null);
                alertBuilder.show();

                return true;
            }

            if (menuItemId ==
                this.getResources().getInteger(R.integer.open_downloaded_scan_index))
            {
                // The stored URI string is parsed and handed to AndroidUtils, which builds the
                // intent used to open the saved file.
                Intent viewIntent = AndroidUtils.createViewIntent(Uri.parse(selectedScanRequest.getSavedUri()),
                                                                  this.getActivity());
                this.startActivity(viewIntent);

                return true;
            }

            if (menuItemId ==
                this.getResources().getInteger(R.integer.share_downloaded_scan_index))
            {
                Intent intent = AndroidUtils.createActionIntent(Uri.parse(selectedScanRequest.getSavedUri()),
                                                               this.getActivity(),
                                                              "android.intent.action.SEND");

                Context context = this.getActivity();

                PackageManager packageManager = context.getPackageManager();
                // Lists every activity that can handle the send intent built for the saved file.
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

                List<Intent> targetIntents = new ArrayList<Intent>();

                // collect the share targets other than our own application
                if (!list.isEmpty())
                {
                    for (ResolveInfo resolveInfo : list)
                    {
                        String packageName = resolveInfo.activityInfo.packageName;

                        // Skips activities that belong to this app's own package.
                        if (!packageName.equals(context.getPackageName()))
                        {
                            Intent shareIntent = new Intent(intent.getAction());
                            shareIntent.setDataAndType(intent.getData(), intent.getType());
                            shareIntent.setPackage(packageName);

                            targetIntents.add(shareIntent);
                        }
                    }
                }

                // The filtered list only decides whether the chooser appears at all, meaning
                // whether some other app can receive the share. The chooser itself is built from
                // the original send intent.
                if (!targetIntents.isEmpty())
                {
                    this.startActivity(Intent.createChooser(intent, this.getResources().getString(R.string.chooose_application)));
                }
                else
                {
                    // No apps match, so display an error dialog
                    AndroidUtils.showErrorDialog(this.getActivity(),
                                                 R.string.no_application_found_title,
                                                 R.string.no_application_found,
                                                 null);
                }

                return true;
            }

            if (menuItemId ==
                this.getResources().getInteger(R.integer.print_downloaded_scan_index))
            {
                // PrintActivity receives the saved file's URI as the intent data.
                Intent printIntent = new Intent(this.getActivity(), PrintActivity.class);
                printIntent.setData(Uri.parse(selectedScanRequest.getSavedUri()));
                this.startActivity(printIntent);
            }

            // unknown action
            return false;
        }

        if (item.getGroupId() ==
            this.getResources().getInteger(R.integer.scan_list_menu_item_downloading_group))
        {
            if (menuItemId ==
                this.getResources().getInteger(R.integer.cancel_download_index))
            {
                // Cancelling goes to MultiDownloadService as a start command carrying the scan id
                // and a true cancel flag, not through the bound RequestService.
                Intent downloadIntent = new Intent(this.getActivity(),
                                                   MultiDownloadService.class);

                downloadIntent.putExtra("SCAN_REQUEST_ID_EXTRA",
                                        selectedScanRequest.getId());

                downloadIntent.putExtra("cancel_download_extra",
                                        true);

                this.getActivity().startService(downloadIntent);

                return true;
            }

            // unknown action
            return false;
        }

        if (item.getGroupId() ==
            this.getResources().getInteger(R.integer.scan_list_menu_item_scanning_group))
        {
            if (menuItemId ==
                this.getResources().getInteger(R.integer.cancel_scan_index))
            {
                // Same pattern for an in-progress scan: ScanService receives the scan id plus a
                // cancel flag as extras.
                Intent scanIntent = new Intent(this.getActivity(),
                                               ScanService.class);

                scanIntent.putExtra("SCAN_REQUEST_ID_EXTRA",
                                    selectedScanRequest.getId());

                scanIntent.putExtra("SCAN_REQUEST_CANCEL_EXTRA",
                                    true);

                this.getActivity().startService(scanIntent);

                return true;
            }

            // unknown action
            return false;
        }

        return false;
    }

    /**
     * Reloads the list with all of the current set of scans.
     */
    public void reloadAllScans()
    {
        // -1 marks the unfiltered view. The receiver and the deleter check for it to choose which
        // load to repeat.
        this.scanFilterId = -1;

        // Calling execute with no arguments gives doInBackground an empty array, which selects the
        // query over all devices.
        new ScanRequestLoader().execute();
    }

    /**
     * Loads the scans for a device with the given ID.
     */
    public void loadScansForDevice(long deviceId)
    {
        this.scanFilterId = deviceId;

        // The id is boxed to a Long and arrives in doInBackground as deviceIds[0].
        new ScanRequestLoader().execute(deviceId);
    }

    /**
     * One instance serves both bindService in onStart and unbindService in onDestroy. The unbind
     * must use the same object that was bound.
     */
    public ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
            ScanListFragment.this.requestService = binder.getService();

            // Runs on every connect, including a rebind after a disconnect, so the timeouts are
            // reset each time the binding is made.
            ScanListFragment.this.requestService.resetTimeouts(ScanListFragment.this.getActivity());

            // Starts the status service only when PrintScanUtils reports it is not already
            // running, which avoids sending a second start command.
            if (!PrintScanUtils.isScanServiceRunning(ScanListFragment.this.getActivity()))
            {
                Intent intentScanService =
                        new Intent(ScanListFragment.this.getActivity(), ScanStatusService.class);
                ScanListFragment.this.getActivity().startService(intentScanService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            ScanListFragment.this.requestService = null;
        }
    };

    @Override
    public void onStart()
    {
        super.onStart();

        // Binds only while no service reference is held. onServiceDisconnected clears the
        // reference, so a lost connection is rebound the next time onStart runs.
        if (this.requestService == null)
        {
            Intent serviceIntent = new Intent(this.getActivity(), RequestService.class);
            // BIND_AUTO_CREATE makes the system create RequestService if it is not already
            // running.
            this.getActivity().bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * This task loads the scan requests from the database, optionally for a single device.
     */
    public class ScanRequestLoader extends AsyncTask<Long, Void, List<ScanRequest>>
    {
        public ScanRequestLoader()
        {
        }

        @Override
        public List<ScanRequest> doInBackground(Long... deviceIds)
        {
            // Each run opens its own helper on the same database name that ScanRequestDeleter
            // uses, and closes it before returning. list() loads every row into memory first, so
            // the returned list is still usable after the close.
            DaoMaster.DevOpenHelper helper =
                    new DaoMaster.DevOpenHelper(ScanListFragment.this.getActivity(),
                                                "meap-mobile-db",
                                                null);
            SQLiteDatabase db = helper.getReadableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            ScanRequestDao requestDao = daoMaster.newSession().getScanRequestDao();

            List<ScanRequest> scanRequests;
            if (deviceIds.length > 0)
            {
                QueryBuilder<ScanRequest> builder =
                        requestDao.queryBuilder();
                builder.where(ScanRequestDao.Properties.DeviceId.eq(deviceIds[0]));
                // Descending id puts the most recently inserted requests first before the adapter
                // groups them by date.
                builder.orderDesc(ScanRequestDao.Properties.Id);
                scanRequests = builder.list();
            }
            else
            {
                QueryBuilder<ScanRequest> builder =
                        requestDao.queryBuilder();
                builder.orderDesc(ScanRequestDao.Properties.Id);
                scanRequests = builder.list();
            }

            helper.close();

            return scanRequests;
        }

        /**
         * Runs on the UI thread, so touching the adapter and views here is allowed.
         */
        @Override
        public void onPostExecute(List<ScanRequest> scanRequests)
        {
            // The adapter is created on the first load. It is attached here if the list view
            // already exists at that point, else by onCreateView.
            if (adapter == null)
            {
                adapter = new ScanRequestAdapter(getActivity());

                if (scanListView != null)
                {
                    scanListView.setAdapter(adapter);
                }
            }

            Iterator<ScanRequest> scanRequestIterator = scanRequests.iterator();

            // The adapter is emptied and refilled on every load, so rows that were deleted
            // disappear and repeated loads never duplicate entries.
            adapter.clearGroups();
            while (scanRequestIterator.hasNext())
            {
                ScanRequest request = scanRequestIterator.next();
                adapter.addItem(request);
            }
            adapter.notifyDataSetChanged();

            if (scanRequests.size() > 0)
            {
                // Expands the first group only. The other groups stay collapsed until the user
                // opens them.
                scanListView.expandGroup(0);
                noScansTextView.setVisibility(View.GONE);
            }
            else
            {
                noScansTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This task deletes a scan request together with its saved file and reloads the list.
     */
    public class ScanRequestDeleter extends AsyncTask<Long, Void, Void>
    {
        public ScanRequestDeleter()
        {

        }

        @Override
        public Void doInBackground(Long... scanIds)
        {
            // Opens a separate helper on the same database, and closes it after the row is
            // removed.
            DaoMaster.DevOpenHelper helper =
                    new DaoMaster.DevOpenHelper(ScanListFragment.this.getActivity(),
                                                "meap-mobile-db",
                                                null);
            SQLiteDatabase db = helper.getReadableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            ScanRequestDao scanRequestDao = daoMaster.newSession().getScanRequestDao();

            // Any exception while removing the file, including a missing row or a null URI or MIME
            // type, is caught here. The database row is still deleted below.
            try
            {
                ScanRequest request = scanRequestDao.load(scanIds[0]);

                Uri savedUri = Uri.parse(request.getSavedUri());

                // if the file is not a gallery image, then simply delete the file
                if (!request.getMimeType().equals("image/jpg"))
                {
                    // For a file URI, the scheme-specific part is the path portion after the
                    // scheme, which File then opens directly.
                    File file = new File(savedUri.getSchemeSpecificPart());
                    file.delete();
                }
                else // if we are a gallery entry, then we need to first find the folder, delete the contents and folder
                {
                    // A single-page gallery image is removed through the content resolver by its
                    // URI. A multi-page one is removed by emptying and then deleting the folder
                    // that holds the file opened through GalleryContentHandler.
                    if (request.getNumberOfPages() < 2)
                    {
                        ContentResolver resolver = getActivity().getContentResolver();
                        resolver.delete(savedUri, null, null);
                    }
                    else
                    {
                        GalleryContentHandler handler = new GalleryContentHandler();
                        ContentObject container =
                                handler.open(ScanListFragment.this.getActivity(), savedUri);

                        // Every file in this parent folder is deleted, not only this scan's pages.
                        File imageFolder = container.file.getParentFile();

                        // first empty the folder
                        String[] children = imageFolder.list();

                        for (int i = 0; i < children.length; i++) {
                            new File(imageFolder, children[i]).delete();
                        }

                        // trigger a media rescan of the folder
                        ScanListFragment.this.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(imageFolder)));

                        // now delete the folder
                        imageFolder.delete();
                    }
                }
            }
            catch (Exception exception)
            {
                // error deleting the saved file
            }

            // The row is removed whether or not the file deletion above succeeded.
            scanRequestDao.deleteByKey(scanIds[0]);

            helper.close();

            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            // Repeats whichever query was last shown, so a filtered list stays filtered after the
            // delete.
            if (scanFilterId == -1)
            {
                reloadAllScans();
            }
            else
            {
                loadScansForDevice(scanFilterId);
            }
        }
    }

    /**
     * ExpandableListView adapter to hold scans.
     */
    public class ScanRequestAdapter extends TimeSortedListAdapter<ScanRequest>
    {
        /**
         * Formats only month, day and two-digit year, for example 03/07/24, using the default time
         * zone. Every row of this adapter uses the same instance.
         */
        public SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");

        public ScanRequestAdapter(Context context)
        {
            super(context);
        }

        /**
         * Supplies each request's date to TimeSortedListAdapter. A request with no creation date
         * is dated at the moment of the call.
         */
        @Override
        public Date getDate(ScanRequest item)
        {
            Date date = item.getCreated();
            return date != null ? date : new Date();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            // Reuses the recycled row when one is given. Inflating with a null parent drops any
            // layout params the row's root declares in XML.
            if(convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.scan_job_list_item, null);
            }

            ScanRequest request = getChild(groupPosition, childPosition);

            if (request != null)
            {
                TextView scanNameTextView = convertView.findViewById(R.id.scanNameTextView);
                TextView scanStatusTextView = convertView.findViewById(R.id.scanStatusTextView);
                TextView scanTimeTextView = convertView.findViewById(R.id.scanTimeTextView);
                ProgressBar statusProgressBar = convertView.findViewById(R.id.scanProgressBar);
                ImageView statusImageView = convertView.findViewById(R.id.imageScanStatus);

                if(scanNameTextView != null)
                {
                    scanNameTextView.setText(getScanDisplayName(request));
                }

                String requestStatus = request.getStatus();

                if(scanStatusTextView != null)
                {
                    // A status with no label shows empty text. Setting the text here also resets
                    // any size suffix from a recycled row before the one below is appended.
                    scanStatusTextView.setText(statusLabels.get(requestStatus));
                }

                if(scanTimeTextView != null)
                {
                    Date date = request.getCreated();
                    // Uses the same fallback as getDate: a missing creation date shows today's
                    // date.
                    scanTimeTextView.setText(this.dateFormat.format(date != null ? date : new Date()));
                }

                if (statusProgressBar != null)
                {
                    // Progress shows for created, scanning and completed. These are the statuses
                    // the menu treats as scanning or downloading, except error_recoverable, which
                    // gets an alert icon instead.
                    if (requestStatus.equals("created") ||
                        requestStatus.equals("scanning") ||
                        requestStatus.equals("completed"))
                    {
                        statusProgressBar.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        statusProgressBar.setVisibility(View.GONE);
                    }
                }

                if (statusImageView != null)
                {
                    int imageResource = 0;

                    if (requestStatus.equals("download_completed"))
                    {
                        if (request.getFileSize() != null)
                        {
                            StringBuilder scanStatusBuilder = new StringBuilder(" (");
                            long size = request.getFileSize();

                            // Integer division truncates at each step. For example, 5,000,000
                            // bytes gives kb 4882, mb 4 and gb 0.
                            long kb = size / 1024;
                            long mb = kb / 1024;
                            long gb = mb / 1024;

                            // pick the largest non-zero unit
                            String units;
                            // Each check both picks a unit and shifts the next larger count down
                            // one variable, so after all three checks size holds the count in the
                            // chosen unit. For 5,000,000 bytes: gb is 0, so MB; mb 4 is copied
                            // into kb, then kb 4 into size, giving " (4 MB)". 3,000 bytes gives "
                            // (2 KB)", and 500 bytes falls through to " (500 B)".
                            if (gb == 0)
                            {
                                units = "MB";
                            }
                            else
                            {
                                mb = gb;

                                units = "GB";
                            }
                            if (mb == 0)
                            {
                                units = "KB";
                            }
                            else
                            {
                                kb = mb;
                            }
                            if (kb == 0)
                            {
                                units = "B";
                            }
                            else
                            {
                                size = kb;
                            }

                            scanStatusBuilder.append(new Long(size).toString() + " " + units).append(")");

                            // Appended after the label set above, so the row reads as the status
                            // label followed by the size, for example "<label> (4 MB)".
                            scanStatusTextView.append(scanStatusBuilder.toString());
                        }
                        // Only downloaded scans show a file-type icon. Cancelled and failed ones
                        // get status icons below.
                        imageResource = getScanIconResource(request);
                    }
                    else if (requestStatus.equals("download_canceled") ||
                             requestStatus.equals("canceled"))
                    {
                        imageResource = R.drawable.notification_canceled;
                    }
                    else if (requestStatus.equals("error_recoverable") ||
                             requestStatus.equals("failed_to_create") ||
                             requestStatus.equals("failed_to_download") ||
                             requestStatus.equals("failed"))
                    {
                        imageResource = android.R.drawable.ic_dialog_alert;
                    }
                    else
                    {
                        // Statuses without an icon hide the image and return early. The name,
                        // status, time and progress views were already filled above.
                        statusImageView.setVisibility(View.GONE);
                        return convertView;
                    }

                    statusImageView.setImageResource(imageResource);
                    statusImageView.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }

    /**
     * Receiver which refreshes the list.
     */
    public class ScanUpdateReceiver extends BroadcastReceiver
    {

        /**
         * Runs on the main thread for each status broadcast and starts a fresh load using the last
         * filter.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("ScanListFragment",
                  " Scan update receiver id: " + scanFilterId);

            // scanFilterId starts at 0, not -1, so a broadcast that arrives before either load
            // method has run queries device 0.
            if (scanFilterId == -1)
            {
                reloadAllScans();
            }
            else
            {
                loadScansForDevice(scanFilterId);
            }
        }
    };
}
