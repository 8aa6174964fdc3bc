package app.request.callbacks;

import android.content.DialogInterface;

import com.fenrovex.cusa.meapmobile.android.fragments.PrintJobListFragment;

public class PrintJobRefreshListener implements DialogInterface.OnClickListener {
    public final PrintJobListFragment fragment;

    public PrintJobRefreshListener(PrintJobListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Any button click starts a new DeleteJobsTask on the fragment with no id, which clears the job history.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.new DeleteJobsTask().execute();
    }
}
