package app.request.callbacks;

import com.fenrovex.cusa.meapmobile.android.fragments.DeviceListFragment;

public class ListLoadedTask implements Runnable
{
    public final DeviceListFragment.ListLoader task;

    public ListLoadedTask(DeviceListFragment.ListLoader task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The ListLoader is held only to reach its fragment's listener.
        task.fragment.listener.onListLoaded();
    }
}
