/*
 * Holds what a printer supports: six lists of string values and a maximum copy count, each with a
 * getter and setter. Every list starts as an empty ArrayList, so a fresh object reports no
 * supported values, and the getters return non-null lists until a setter is given null. Getters
 * return the stored list itself and setters keep the caller's list by reference, so a list that is
 * shared changes in both places.
 */
package com.fenrovex.cusa.meapmobile.android.client.devicecapabilities;

import java.util.ArrayList;
import java.util.List;

public class PrinterCapabilities {
	public List<String> plexes = new ArrayList<String>();
	/**
	 * Defaults to 0 until set; the setter enforces no range, so zero or negative values are stored
	 * as given.
	 */
	public int maxNumberOfCopies;
	public List<String> colorModes = new ArrayList<String>();
	public List<String> supportedMimeTypes = new ArrayList<String>();
	public List<String> holePunchModes = new ArrayList<String>();
	public List<String> pageOrderings = new ArrayList<String>();
	public List<String> stapleModes = new ArrayList<String>();

	public List<String> getPlexes() {
		return plexes;
	}

	public void setPlexes(List<String> plexes) {
		this.plexes = plexes;
	}

	public int getMaxNumberOfCopies() {
		return maxNumberOfCopies;
	}

	public void setMaxNumberOfCopies(int maxNumberOfCopies) {
		this.maxNumberOfCopies = maxNumberOfCopies;
	}

	public List<String> getColorModes() {
		return colorModes;
	}

	public void setColorModes(List<String> colorModes) {
		this.colorModes = colorModes;
	}

	public List<String> getSupportedMimeTypes() {
		return supportedMimeTypes;
	}

	public void setSupportedMimeTypes(List<String> supportedMimeTypes) {
		this.supportedMimeTypes = supportedMimeTypes;
	}

	public List<String> getHolePunchModes() {
		return holePunchModes;
	}

	public void setHolePunchModes(List<String> holePunchModes) {
		this.holePunchModes = holePunchModes;
	}

	public List<String> getPageOrderings() {
		return pageOrderings;
	}

	public void setPageOrderings(List<String> pageOrderings) {
		this.pageOrderings = pageOrderings;
	}

	public List<String> getStapleModes() {
		return stapleModes;
	}

	public void setStapleModes(List<String> stapleModes) {
		this.stapleModes = stapleModes;
	}
}
