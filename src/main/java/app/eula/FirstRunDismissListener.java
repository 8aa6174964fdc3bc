/*
 * Records that the intro dialog has been acknowledged once its OK button is pressed.
 */
package app.eula;

import android.content.DialogInterface;

import com.fenrovex.cusa.meapmobile.android.activities.HomeActivity;

/**
 *    Dialog listener (first run)
 *
 */

public class FirstRunDismissListener implements DialogInterface.OnClickListener {
	public final
	HomeActivity activity;

	public FirstRunDismissListener(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, final int i) {
		// EulaAcceptListener reads this key with default true, so once it is false the intro is
		// skipped.
		activity.preferences.edit().putBoolean("APPLICATION_FIRST_RUN", false).apply();
	}
}
