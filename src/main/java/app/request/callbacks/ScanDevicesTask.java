/*
 * Runnable that reports a finished list load by calling onListLoaded on the listener of the
 * ListLoader's fragment.
 */
package app.request.callbacks;

import com.fenrovex.cusa.meapmobile.android.fragments.DeviceListFragment;

public class ScanDevicesTask implements Runnable
{
    public final DeviceListFragment.ListLoader task;

    public ScanDevicesTask(DeviceListFragment.ListLoader task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.fragment.listener.onListLoaded();
    }
}
