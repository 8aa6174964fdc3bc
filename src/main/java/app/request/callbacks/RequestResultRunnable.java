/*
 * Runnable that closes the fragment's progress dialog and reports the request outcome to the
 * hosting activity through RequestFragment.Callback: onFinished on success, onError with the
 * stored exception otherwise.
 */
package app.request.callbacks;

import com.fenrovex.cusa.meapmobile.android.fragments.RequestFragment;

public class RequestResultRunnable implements Runnable {
    public final RequestFragment fragment;
    public final Boolean success;
    public final Exception error;

    public RequestResultRunnable(RequestFragment fragment, Boolean success, Exception error) {
        this.fragment = fragment;
        this.success = success;
        this.error = error;
    }

    @Override
    public void run() {
        fragment.progressDialog.dismiss();

        // success is unboxed here, so it must be non-null; the hosting activity must implement
        // RequestFragment.Callback for the casts below to succeed.
        if (success) {
            ((RequestFragment.Callback) fragment.getActivity()).onFinished();
        } else {
            ((RequestFragment.Callback) fragment.getActivity()).onError(error);
        }
    }
}
