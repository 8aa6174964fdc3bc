/*
 * Mutable holder of application and device details: three boolean flags, four strings and a list
 * of domains. Each field is public and has a getter and setter that read or write it directly,
 * with no checks.
 */
package com.fenrovex.cusa.meapmobile.android.client.applicationinfo;

import java.util.ArrayList;
import java.util.List;

public class ApplicationInfo {
	/**
	 * Booleans default to false and strings to null until set, so an object that was never filled
	 * reads every flag as false.
	 */
	public boolean securityEnabled;
	public boolean deviceLocked;
	public boolean supportsRemoteLogin;
	public String deviceName;
	public String deviceLocation;
	/**
	 * Starts as an empty ArrayList; the getter returns this list itself and the setter stores the
	 * caller's list without copying.
	 */
	public List<String> domains = new ArrayList<String>();
	public String version;
	public String apiVersion;

	public boolean isSecurityEnabled() {
		return securityEnabled;
	}

	public void setSecurityEnabled(boolean securityEnabled) {
		this.securityEnabled = securityEnabled;
	}

	public boolean isDeviceLocked() {
		return deviceLocked;
	}

	public void setDeviceLocked(boolean deviceLocked) {
		this.deviceLocked = deviceLocked;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceLocation() {
		return deviceLocation;
	}

	public void setDeviceLocation(String deviceLocation) {
		this.deviceLocation = deviceLocation;
	}

	public List<String> getDomains() {
		return domains;
	}

	public void setDomains(List<String> domains) {
		this.domains = domains;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getApiVersion() {
		return this.apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public boolean isSupportsRemoteLogin() {
		return supportsRemoteLogin;
	}

	public void setSupportsRemoteLogin(boolean supportsRemoteLogin) {
		this.supportsRemoteLogin = supportsRemoteLogin;
	}
}
