package com.fenrovex.cusa.meapmobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fenrovex.cusa.meapmobile.android.R;

import e.r_2;

public abstract class BaseActivity extends r_2 {
    private Toolbar toolbar;

    public Intent getScanActivityIntent() {
        return new Intent(this, ScanActivity.class);
    }
    public Intent getPrintActivityIntent() {
        return new Intent(this,PrintActivity.class);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items; subclasses override to supply their own menu.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before configureToolbar, and it must contain R.id.toolbar, since
        // the lookup reads the inflated view.
        setContentView(getLayoutResource());
        configureToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent startHomeIntent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP brings an existing HomeActivity forward and drops activities above it
            // instead of stacking a second copy.
            startHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startHomeIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void configureToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // HomeActivity is left out of this call.
        if (!(this instanceof HomeActivity)) {
            getSupportActionBar().m(true);
        }
    }

    public abstract int getLayoutResource();
}
