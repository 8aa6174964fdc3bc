/*
 * Handles the OK button of the security-code dialog: an empty field shows an error whose button
 * reopens the dialog, and otherwise the entered code is normalized and a DevicePairingTask starts
 * pairing with the device. The fields keep everything needed to rebuild the dialog.
 */
package app.pairing.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.EditText;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.client.service.DeviceService;
import com.fenrovex.cusa.meapmobile.android.database.CanonDevice;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

public final class SecurityCodeClickListener implements DialogInterface.OnClickListener {
	
	public final Activity activity;
	public final DeviceService service;
	public final PrintScanUtils.DeviceListCallback callback;
	public final CanonDevice device;
	public final EditText text;
	public final Object host;
	
	public SecurityCodeClickListener(final EditText text, final Activity activity, final Object host, 
			final DeviceService service, final CanonDevice device, final PrintScanUtils.DeviceListCallback callback) {
		this.text = text;
		this.activity = activity;
		this.host = host;
		this.service = service;
		this.device = device;
		this.callback = callback;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only a completely empty field is rejected here; a field of only spaces passes and
		// becomes an empty code after normalizeSpace.
		if(StringUtils.isEmpty(text.getText().toString())) {
			AndroidUtils.showErrorDialog(activity, R.string.invalid_security_code_title, R.string.invalid_security_code_body, new ReshowSecurityDialogListener(this));
		} else {
			// Hides the soft keyboard after entering the security code before it starts pairing...
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// Trims, collapses inner whitespace runs to single spaces and upper-cases with a fixed
			// locale, so " ab  c1 " becomes "AB C1".
			String securityCode = StringUtils.normalizeSpace(text.getText().toString()).toUpperCase(Locale.US);
			PrintScanUtils.DevicePairingTask pairingTask = new PrintScanUtils.DevicePairingTask(activity, service, securityCode, device.getId(), callback);
			pairingTask.execute();
		}
	}
}
