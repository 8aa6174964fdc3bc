/*
 * String constants for page ordering: collate or group, in lowercase.
 */
package com.fenrovex.cusa.meapmobile.android.client.devicecapabilities;

public class PageOrdering {
	public static final String COLLATE = "collate";
	public static final String GROUP = "group";
}
