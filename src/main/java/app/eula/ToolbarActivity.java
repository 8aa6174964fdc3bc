package app.eula;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

import b.b.k.j;
import b.b.k.m;
import b.b.k.t;
import b.b.k.w;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.HomeActivity;
import com.fenrovex.cusa.meapmobile.android.activities.PrintActivity;

public abstract class ToolbarActivity extends j {
	public Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutId());

		toolbar = (Toolbar)findViewById(R.id.toolbar);

		// use the toolbar as the support action bar
		final m delegate = (m)F();
		if (delegate.d instanceof Activity) {
			delegate.E();
			final b.b.k.a_2 actionBar = delegate.i_2;
			if (actionBar instanceof w) {
				throw new IllegalStateException("This Activity already has an action bar supplied by the window decor. Do not request Window.FEATURE_SUPPORT_ACTION_BAR and set windowActionBar to false in your theme to use a Toolbar instead.");
			}
			delegate.j_2 = null;
			if (actionBar != null) {
				actionBar.h();
			}
			Window window;
			Window.Callback callback;
			if (toolbar != null) {
				final Object host = delegate.d;
				final t toolbarActionBar =
					new t(toolbar, host instanceof Activity ? ((Activity)host).getTitle() : delegate.k, delegate.g_2);
				delegate.i_2 = toolbarActionBar;
				window = delegate.f;
				callback = toolbarActionBar.c;
			} else {
				delegate.i_2 = null;
				window = delegate.f;
				callback = delegate.g_2;
			}
			window.setCallback(callback);
			delegate.g();
		}

		if (!(this instanceof HomeActivity)) {
			G().m(true);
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
