package com.fenrovex.cusa.meapmobile.android.client.devicecapabilities;

/**
 * Some values contain spaces, so any match must use this exact text.
 */
public class Plex {
	public static final String SIMPLEX = "simplex";
	public static final String DUPLEX = "duplex";
	public static final String DUPLEX_LEFT_EDGE = "duplex left edge";
	public static final String DUPLEX_TOP_EDGE = "duplex top edge";
}
