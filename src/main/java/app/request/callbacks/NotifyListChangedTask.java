/*
 * The adapter is notified before the empty-list label is set; then one StatusUpdater per device,
 * built from that device's id, is submitted to the fragment's shared executor. The loop holds a
 * lock on this task object and rereads devices.size() on each pass.
 */
package app.request.callbacks;

import android.util.Log;
import android.view.View;

import com.fenrovex.cusa.meapmobile.android.fragments.DeviceListFragment;

/**
 * Refreshes the device list and queues a status update for every device in it.
 */
public class NotifyListChangedTask implements Runnable
{
    public final DeviceListFragment.ListLoader task;

    public NotifyListChangedTask(DeviceListFragment.ListLoader task) {
        this.task = task;
    }

    @Override
    public void run()
    {
        task.fragment.deviceAdapter.notifyDataSetChanged();
        Log.e("test","notifyDataSetChanged() has been called by ListLoader");
        if (task.fragment.devices.size() == 0) {
            task.fragment.noDevicesLabel.setVisibility(View.VISIBLE);
        } else {
            task.fragment.noDevicesLabel.setVisibility(View.GONE);
        }
        synchronized(this)
        {
            for (int i = 0; i < task.fragment.devices.size(); i++)
            {
                DeviceListFragment.executor.submit(task.fragment.new StatusUpdater(task.fragment.devices.get(i).getId()));
            }
        }
    }
}
