/*
 * A plain holder for one NETWORK row: a nullable Long id plus nullable key, SSID and key-type
 * strings, all of which NetworkDao reads and writes. The one-argument constructor sets only the
 * id, and the no-argument one leaves every field null.
 */
package com.fenrovex.cusa.meapmobile.android.database;

public class Network {

	private Long id;
	private String key;
	private String ssid;
	private String keyType;
	
	public Network(Long id) {
		super();
		this.id = id;
	}
	
	public Network(Long id, String key, String ssid, String keyType) {
		super();
		this.id = id;
		this.key = key;
		this.ssid = ssid;
		this.keyType = keyType;
	}
	
	public Network() {
		super();
	}

	public Long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getKeyType() {
		return keyType;
	}

	public String getSsid() {
		return ssid;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
}
