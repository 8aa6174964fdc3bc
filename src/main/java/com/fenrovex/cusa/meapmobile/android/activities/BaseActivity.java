package com.fenrovex.cusa.meapmobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fenrovex.cusa.meapmobile.android.R;

import androidx.appcompat.app.AppCompatActivity;

/**
 * This is the base activity that will be used as the base class for all
 * activities.  Therefore all activities must extend this activity.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private Toolbar toolbar;

    /**
     * This method returns a new intent for the scan activity.
     * By default the class is the scan activity.
     * @return a new scan intent for the scan activity associated with
     * the context
     */
    public Intent getScanActivityIntent() {
        return new Intent(this, ScanActivity.class);
    }
    /**
     * This method returns a new intent for the print activity.
     * By default the class is the print activity.
     * @return a new print intent for the print activity associated with
     * the context
     */
    public Intent getPrintActivityIntent() {
        // Subclasses can override this to start a different print screen.
        return new Intent(this,PrintActivity.class);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items; subclasses override to supply their own menu.
        return true;
    }

    /**
     * The content view has to be set before configureToolbar, which looks up the toolbar in the
     * inflated layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before configureToolbar, and it must contain R.id.toolbar, since
        // the lookup reads the inflated view.
        // Set the content of the view to that
        // which is associated with the activity.
        setContentView(getLayoutResource());
        // Configure the tool bar in the app
        configureToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Return to main Home screen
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

    /*
     * This method configures the toolbar which
     * is used throughout the app
     */
    private void configureToolbar() {
        // Every subclass layout must contain a view with the ID toolbar.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // HomeActivity is left out of this call.
        if (!((Object) this instanceof HomeActivity)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * This method returns the layout resource id
     * which specifies the view that should be
     * displayed for the activity.
     * @return the layout resource id.
     */
    public abstract int getLayoutResource();
}
