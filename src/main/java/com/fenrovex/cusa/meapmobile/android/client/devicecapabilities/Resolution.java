/*
 * Resolution constants written as a number, a space and "dpi", for example "300 dpi".
 */
package com.fenrovex.cusa.meapmobile.android.client.devicecapabilities;

public class Resolution {
	public static final String DPI200 = "200 dpi";
	public static final String DPI300 = "300 dpi";
	public static final String DPI400 = "400 dpi";
	public static final String DPI600 = "600 dpi";
}
