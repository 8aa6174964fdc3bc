/*
 * Lowercase string constants for color modes; BLACK_AND_WHITE is a single word with no spaces.
 */
package com.fenrovex.cusa.meapmobile.android.client.devicecapabilities;

public class ColorMode {
	public static final String AUTO = "auto";
	public static final String BLACK_AND_WHITE = "blackandwhite";
	public static final String COLOR = "color";
}
