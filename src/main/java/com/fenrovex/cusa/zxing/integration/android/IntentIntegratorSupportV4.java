package com.fenrovex.cusa.zxing.integration.android;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Starts the scan from a fragment, so the result comes back to the fragment's onActivityResult.
 */
public class IntentIntegratorSupportV4 extends IntentIntegrator {

    private final Fragment fragment;

    public IntentIntegratorSupportV4(Fragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    @Override
    protected void startActivityForResult(Intent intent, int code) {
        fragment.startActivityForResult(intent, code);
    }
}
