package app.request.callbacks;

import com.fenrovex.cusa.meapmobile.android.fragments.DeviceListFragment;

/**
 * Clears the highlight if it points at the removed device, then tells the
 * fragment's listener to remove the device.
 */
public class RemoveDeviceTask implements Runnable
{
    public final DeviceListFragment.DeviceRemover task;

    public RemoveDeviceTask(DeviceListFragment.DeviceRemover task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Cleared before removeDevice runs, so the highlight never keeps the removed id.
        if (task.fragment.highlightedId != null
                && task.fragment.highlightedId.equals(task.deviceId)) {
            task.fragment.setHighlightedId(null);
        }
        task.fragment.listener.removeDevice(task.deviceId);
    }
}
