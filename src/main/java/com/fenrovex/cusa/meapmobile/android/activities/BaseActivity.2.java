package com.fenrovex.cusa.meapmobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fenrovex.cusa.meapmobile.android.R;

import e.r_2;

/**
 * This is the base activity that will be used as the base class for all
 * activities.  Therefore all activities must extend this activity.
 */
public abstract class BaseActivity extends r_2 {

	private Toolbar toolbar;

	/*
	 * This method configures the toolbar which
	 * is used throughout the app
	 */
	private void configureToolbar() {

		// Every subclass layout must contain a view with the ID toolbar.
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// HomeActivity is skipped because it is the target of the home item handled below.
		if (!(this instanceof HomeActivity))
			getSupportActionBar().m(true);
	}

	/**
	 * This method returns the layout resource id
	 * which specifies the view that should be
	 * displayed for the activity.
	 * @return the layout resource id.
	 */
	public abstract int getLayoutResource();

	/**
	 * This method returns a new intent for the print activity.
	 * By default the class is the print activity.
	 * @return a new print intent for the print activity associated with
	 * the context
	 */
	public Intent getPrintActivityIntent() {
		// Subclasses can override this to start a different print screen.
		return new Intent(this, PrintActivity.class);
	}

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
	 * The content view has to be set before configureToolbar, which looks up the toolbar in the
	 * inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the content of the view to that
		// which is associated with the activity.
		setContentView(getLayoutResource());

		// Configure the tool bar in the app
		configureToolbar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true so the menu is shown. No items are inflated here; subclasses that call
		// super get the same result.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home: {
				// Return to main Home screen
				Intent intent = new Intent(this, HomeActivity.class);
				// CLEAR_TOP closes the screens above an existing HomeActivity instead of stacking
				// a new one, and finish() closes this screen as well.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);

	}

}
