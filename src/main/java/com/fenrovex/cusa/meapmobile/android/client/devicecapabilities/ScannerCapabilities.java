/*
 * Holds five lists of string values that a scanner supports, each with a getter and setter. All
 * lists start as empty ArrayLists, so an object that is never filled reports nothing supported
 * rather than null. Getters return the stored list itself and setters keep the given list by
 * reference, so a list shared with a caller changes in both places.
 */
package com.fenrovex.cusa.meapmobile.android.client.devicecapabilities;

import java.util.ArrayList;
import java.util.List;

public class ScannerCapabilities {
	public List<String> plexes = new ArrayList<String>();
	public List<String> colorModes = new ArrayList<String>();
	public List<String> supportedMimeTypes = new ArrayList<String>();
	public List<String> pageSizes = new ArrayList<String>();
	public List<String> resolutions = new ArrayList<String>();
	
	public List<String> getPlexes() {
		return plexes;
	}
	
	public void setPlexes(List<String> plexes) {
		this.plexes = plexes;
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
	
	public List<String> getPageSizes() {
		return pageSizes;
	}
	
	public void setPageSizes(List<String> pageSizes) {
		this.pageSizes = pageSizes;
	}
	
	public List<String> getResolutions() {
		return resolutions;
	}
	
	public void setResolutions(List<String> resolutions) {
		this.resolutions = resolutions;
	}
}
