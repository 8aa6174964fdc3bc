package app.request.callbacks;

import android.content.DialogInterface;

import com.fenrovex.cusa.meapmobile.android.fragments.DeviceLoginFragment;

public class DeviceLoginFinishListener implements DialogInterface.OnClickListener {
    public final DeviceLoginFragment fragment;

    public DeviceLoginFinishListener(DeviceLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Calls finish() on fragment.getActivity(), which ends more than just the dialog.
        fragment.getActivity().finish();
    }
}
