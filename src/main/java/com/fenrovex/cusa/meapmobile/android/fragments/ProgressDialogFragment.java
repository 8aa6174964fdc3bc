/*
 * Overrides buildDialog to return a ProgressDialog with a horizontal progress bar, showing the
 * given title and message, built on the fragment's current activity.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;

@SuppressLint("ValidFragment")
public class ProgressDialogFragment extends AlertDialogFragment {
	
    @Override
    public Dialog buildDialog(String title, String message) 
    {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(title);
        dialog.setMessage(message);
        return dialog; 
    }	
}
