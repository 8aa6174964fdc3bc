package com.fenrovex.cusa.meapmobile.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 
 * This class will show a progress dialog that utilizes the horizontal style.
 * 
 *
 */
public abstract class ProgressModalAsyncTask<Params, Progress, Result> extends ModalAsyncTask<Params, Progress, Result> {
    /**
     * Replaces the dialog with a horizontal-style ProgressDialog built from the inherited context,
     * title, body and listener.
     */
    @Override
    public void onPreExecute() {
        // display dialog
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(dialogTitle);
        dialog.setMessage(dialogBody);
        // With a listener, the dialog can be cancelled with back but not by touching outside it.
        // Without one, it cannot be cancelled at all.
        if(listener != null) {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(listener );
        }
        else {
            dialog.setCancelable(false);
        }
        dialog.show();
    }
    
    /**
     * Constructor for the ProgressModalAsyncTask.
     * 
     * @param context The context, must be an Activity context.
     * @param titleId The string resource for the dialog's title
     * @param messageId The string resource for the dialog's message.
     * @param listener The listener for handling the event that the dialog is cancelled. Note that if this is null,
     *   the dialog will not be cancellable.
     */
    public ProgressModalAsyncTask(Context context, int titleId, int messageId,
            DialogInterface.OnCancelListener listener) {
        super(context, titleId, messageId, listener);
    }
}
