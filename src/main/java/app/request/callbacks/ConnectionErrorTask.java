/*
 * Runnable that shows the connection-failed error dialog on the activity of the DeviceAdder's
 * fragment, passing null as the dialog's click listener.
 */
package app.request.callbacks;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.fragments.DeviceListFragment;

import app.pairing.util.AndroidUtils;

public class ConnectionErrorTask implements Runnable {
    public final DeviceListFragment.DeviceAdder task;

    public ConnectionErrorTask(DeviceListFragment.DeviceAdder task) {
        this.task = task;
    }

    @Override
    public void run() {
        AndroidUtils.showErrorDialog(task.fragment.getActivity(),
                R.string.connection_failed_title, R.string.network_error, null);
    }
}
