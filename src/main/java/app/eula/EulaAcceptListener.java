/*
 * Handles the accept button of the licence dialog: it closes the dialog, records acceptance in the
 * home activity's preferences, then shows a non-cancelable intro dialog whose OK button is handled
 * by FirstRunDismissListener.
 */
package app.eula;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.HomeActivity;

/**
 *    Dialog listener (EULA accepted)
 *
 */

public class EulaAcceptListener implements DialogInterface.OnClickListener {
	public final
	HomeActivity activity;

	public EulaAcceptListener(HomeActivity activity) {
		this.activity = activity;
	} // EulaAcceptListener()

	@Override
	public void onClick(final DialogInterface dialogInterface, final int i) {
		dialogInterface.dismiss();
		// apply() updates the preferences in memory at once and writes to disk in the background,
		// so onClick does not wait on storage.
		activity.preferences.edit().putBoolean("EULA_ACCEPTED", true).apply();

		// show first run dialog
		if (activity.preferences.getBoolean("APPLICATION_FIRST_RUN", true)) {
			new AlertDialog.Builder(activity).setTitle(R.string.app_name).setCancelable(false)
				.setMessage(Html.fromHtml(activity.getString(R.string.app_intro)))
				.setPositiveButton(R.string.ok, new FirstRunDismissListener(activity)).create().show();
		}
	}
}
