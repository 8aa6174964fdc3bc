/*
 * Lowercase page size constants; NA_LETTER_R is the letter value with a "-r" suffix, "letter-r".
 */
package com.fenrovex.cusa.meapmobile.android.client.devicecapabilities;

public class PageSize {
	public static final String AUTO = "auto";
	public static final String NA_LETTER = "letter";
	public static final String NA_LETTER_R = "letter-r";
	public static final String LEDGER = "ledger";
	public static final String NA_LEGAL = "legal";
}
