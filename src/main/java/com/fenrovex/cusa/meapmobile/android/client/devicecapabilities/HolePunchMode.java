/*
 * Hole punch setting constants; the values contain spaces and must match exactly.
 */
package com.fenrovex.cusa.meapmobile.android.client.devicecapabilities;

public class HolePunchMode {
	public static final String HOLE_PUNCH = "hole punch";
	public static final String NO_HOLE_PUNCH = "no hole punch";
}
