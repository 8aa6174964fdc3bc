/*
 * Reopens the security-code dialog with the same host, service, device and callback held by the
 * given SecurityCodeClickListener, so an empty entry can be retried.
 */
package app.pairing.util;

import android.content.DialogInterface;

public class ReshowSecurityDialogListener implements DialogInterface.OnClickListener {
	
	public final SecurityCodeClickListener dialog;
	
	public ReshowSecurityDialogListener(final SecurityCodeClickListener dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		PrintScanUtils.showSecurityCodeDialog(this.dialog.host, this.dialog.service, this.dialog.device, this.dialog.callback);
	}

}
