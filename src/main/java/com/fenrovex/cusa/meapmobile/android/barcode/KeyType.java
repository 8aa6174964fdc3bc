/*
 * Lowercase string constants for key types; compare them with equals against the exact text.
 */
package com.fenrovex.cusa.meapmobile.android.barcode;

public class KeyType {
    public static final String WPA = "wpa";
    public static final String WEP = "wep";
    public static final String OPEN = "open";
}
