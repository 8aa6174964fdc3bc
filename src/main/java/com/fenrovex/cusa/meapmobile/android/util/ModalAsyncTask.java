/*
 * Base for background tasks that block the screen with a progress dialog. The title and body
 * strings are resolved at construction, onPreExecute shows the dialog and onPostExecute dismisses
 * it. Subclasses supply doInBackground and must call these super methods when they override them.
 */
package com.fenrovex.cusa.meapmobile.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;

public abstract class ModalAsyncTask<Params, Progress, Result>
	extends AsyncTask<Params, Progress, Result> {
	
	protected ProgressDialog dialog;
	protected String dialogTitle;
	protected String dialogBody;
	protected Context context;
	protected OnCancelListener listener;
	
	public ModalAsyncTask(Context context, int titleId, int bodyId, OnCancelListener listener) {
		this.context = context;
		this.dialogTitle = context.getResources().getString(titleId);
		this.dialogBody = context.getResources().getString(bodyId);
		if(listener == null) {
			new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {}
			};
		} else {
			this.listener = listener;
		}
	}
	
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		
		dialog = ProgressDialog.show(context, dialogTitle, dialogBody);
		
		// The listener field is set only when one was passed. With a listener, Back can cancel the
		// dialog but a touch outside cannot; without one, the dialog can't be cancelled at all.
		if(listener != null) {
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(listener);
		} else {
			dialog.setCancelable(false);
		}
	}
	
	@Override
	public void onPostExecute(Result result) {
		super.onPostExecute(result);
		
		try {
			if(dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch(Exception f) {
			
		}
	}

}
