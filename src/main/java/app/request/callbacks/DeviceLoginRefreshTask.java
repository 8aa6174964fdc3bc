package app.request.callbacks;

import com.fenrovex.cusa.meapmobile.android.fragments.DeviceLoginFragment;

/**
 * The cast requires fragment.getActivity() to implement DeviceSelectionListener, or a ClassCastException is
 * thrown.
 */
public class DeviceLoginRefreshTask implements Runnable {
    public final DeviceLoginFragment fragment;

    public DeviceLoginRefreshTask(DeviceLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        ((DeviceLoginFragment.DeviceSelectionListener) fragment.getActivity()).onDeviceSelected(fragment.device);
    }
}
