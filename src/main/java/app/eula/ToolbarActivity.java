/*
 * Base for screens with a toolbar: a subclass supplies its layout, onCreate installs that layout's
 * toolbar as the action bar, and every screen except HomeActivity gets an up button that returns
 * to the home screen.
 */
package app.eula;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.HomeActivity;
import com.fenrovex.cusa.meapmobile.android.activities.PrintActivity;

public abstract class ToolbarActivity extends AppCompatActivity {
	public Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getLayoutId() is called before findViewById, so the returned layout must contain a view
		// with id toolbar for setSupportActionBar to receive it.
		setContentView(getLayoutId());

		toolbar = (Toolbar)findViewById(R.id.toolbar);

		// use the toolbar as the support action bar
		setSupportActionBar(toolbar);

		if (!(this instanceof HomeActivity)) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	} // onCreate()


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	} // onCreateOptionsMenu()

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP removes the activities above an existing HomeActivity instead of stacking
			// a new one on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	} // onOptionsItemSelected()

	abstract public int getLayoutId();

	public Intent getPrintIntent() {
		return new Intent(this, PrintActivity.class);
	} // getPrintIntent()
} // class ToolbarActivity
