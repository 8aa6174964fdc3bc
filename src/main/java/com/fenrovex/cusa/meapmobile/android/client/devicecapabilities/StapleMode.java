/*
 * Staple mode string constants whose values contain spaces and parentheses, such as "upper
 * left(single)", with no space before the parenthesis, so any comparison must use this exact text.
 */
package com.fenrovex.cusa.meapmobile.android.client.devicecapabilities;

public class StapleMode {
	public static final String NO_STAPLES = "no staples";
	public static final String LEFT_DOUBLE = "left(double)";
	public static final String RIGHT_DOUBLE = "right(double)";
	public static final String UPPER_LEFT_SINGLE = "upper left(single)";
	public static final String UPPER_RIGHT_SINGLE = "upper right(single)";
	public static final String LOWER_LEFT_SINGLE = "lower left(single)";
	public static final String LOWER_RIGHT_SINGLE = "lower right(single)";
}
