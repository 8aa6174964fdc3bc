package app.pairing.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * Simple progress dialog container.
 */
public abstract class ProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public Context context;
    public ProgressDialog progressDialog;
    public String title;
    public String message;
    public DialogInterface.OnCancelListener cancelListener = null;

    /**
     * Instantiates the progress dialog
     *
     * @param context  the context to retrieve the message/title from
     * @param title    the resource id containing the title, e.g. R.string.progress_title
     * @param message  the resource id containing the message, e.g. r.string.progress_content
     * @param listener the on-cancel listener to set
     */
    public ProgressTask(Context context, int title, int message, DialogInterface.OnCancelListener listener) {
        this.context = context;
        this.title = context.getResources().getString(title);
        this.message = context.getResources().getString(message);
        // A null listener leaves cancelListener null, which makes onPreExecute show a
        // non-cancelable dialog.
        if (listener != null)
            cancelListener = listener;
    }

    /**
     * Subclasses overriding this must call super, or the dialog stays open. A dialog whose window
     * is already gone makes dismiss throw, which is swallowed.
     */
    @Override
    public void onPostExecute(Result r) {
        super.onPostExecute(r);
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // activity probably closed the dialog
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the dialog is up before any work starts.
        progressDialog = ProgressDialog.show(context, title, message);
        if (cancelListener != null) {
            // Back cancels the dialog, but a touch outside it does not.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(cancelListener);
        } else {
            // don't let the user close the dialog
            progressDialog.setCancelable(false);
        }
    }
}
