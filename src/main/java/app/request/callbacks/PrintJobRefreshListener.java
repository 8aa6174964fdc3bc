package app.request.callbacks;

import android.content.DialogInterface;

import com.fenrovex.cusa.meapmobile.android.fragments.PrintJobListFragment;

public class PrintJobRefreshListener implements DialogInterface.OnClickListener {
    public final PrintJobListFragment fragment;

    public PrintJobRefreshListener(PrintJobListFragment dad) {
        fragment = dad;
    }

    /**
     * Any button click starts a new JobListTask on the fragment, passing null.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        PrintJobListFragment.JobListTask task = fragment.new JobListTask(null);
                task.execute();
    }
}
