/*
 * Click handler that closes the home activity and then ends the whole process, whichever button it
 * is attached to.
 */
package app.eula;

import android.content.DialogInterface;

import com.fenrovex.cusa.meapmobile.android.activities.HomeActivity;

/**
 *    Dialog listener (Exit)
 *
 */

public class ExitOnClickListener implements DialogInterface.OnClickListener {
	public final
	HomeActivity activity;

	public ExitOnClickListener(HomeActivity activity) {
		this.activity = activity;
	} // ExitOnClickListener()

	/**
	 * The button index i is ignored.
	 */
	@Override
	public void onClick(DialogInterface dialogInterface, final int i) {
		activity.finish();               // close current activity
		System.exit(0);                  // close application
	}
}
