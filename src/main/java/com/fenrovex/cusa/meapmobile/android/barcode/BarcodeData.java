/*
 * Plain data holder with public fields and accessor pairs. Each of wi, wt and wk can be reached
 * under two names: getWi and getSsid read wi, getWt and getKeyType read wt, and getWk and getKey
 * read wk. Each pair of setters writes the same field, so a value set through either name is read
 * back through both.
 */
package com.fenrovex.cusa.meapmobile.android.barcode;

import java.util.HashMap;
import java.util.Map;

public class BarcodeData {
    public String wi;
    public String wt;
    public String wk;
    public String authToken;
    /**
     * Starts as an empty HashMap; getBaseURLs returns this map itself, not a copy, so changes a
     * caller makes to it show up here.
     */
    public Map<String, String> baseURLs = new HashMap<String, String>();

    public String getWk() {
        return this.wk;
    }

    public void setWk(String wk) {
        this.wk = wk;
        setKey(wk);
    }

    public String getWt() {
        return this.wt;
    }

    public void setWt(String wt) {
        this.wt = wt;
        setKeyType(wt);
    }

    public String getWi() {
        return this.wi;
    }

    public void setWi(String wi) {
        this.wi = wi;
        setSsid(wi);
    }

    public String getSsid() {
        return this.wi;
    }

    public void setSsid(String ssid) {
        this.wi = ssid;
    }

    public String getKeyType() {
        return this.wt;
    }

    public void setKeyType(String keyType) {
        this.wt = keyType;
    }

    public String getKey() {
        return this.wk;
    }

    public void setKey(String key) {
        this.wk = key;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public Map<String, String> getBaseURLs() {
        return this.baseURLs;
    }

    public void setBaseURLs(Map<String, String> baseURLs) {
        this.baseURLs = baseURLs;
    }
}
