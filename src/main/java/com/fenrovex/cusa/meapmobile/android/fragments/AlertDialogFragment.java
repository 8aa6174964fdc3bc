/*
 * Turns two string resource ids into a titled alert. Its OK button has no listener, so tapping it
 * only closes the dialog.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.fenrovex.cusa.meapmobile.android.R;

/**
 * Shows a title and a message, both string resources, with an OK button. Subclasses change the
 * dialog by overriding buildDialog.
 */
@SuppressLint("ValidFragment")
public class AlertDialogFragment extends DialogFragment {

    /**
     * These hold resource ids, not text, and getString resolves them only when the dialog is
     * built. With the no-argument constructor both stay 0, so they must hold valid string ids
     * before onCreateDialog runs.
     */
    public int title;
    public int message;

    public AlertDialogFragment() {
    }

    public AlertDialogFragment(int title, int message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(getString(title), getString(message));
    }

    public Dialog buildDialog(String title, String message) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
