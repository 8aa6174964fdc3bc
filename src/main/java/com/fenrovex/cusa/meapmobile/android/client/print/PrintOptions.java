package com.fenrovex.cusa.meapmobile.android.client.print;

/**
 * The string options start null and take any text; nothing in this class checks them against the
 * capability lists.
 */
public class PrintOptions {
	/**
	 * Reads 0 until set. The setter stores any int, with no check against maxNumberOfCopies.
	 */
	public int numberOfCopies;
	public String colorMode;
	public String plex;
	public String holePunchMode;
	public String pageOrdering;
	public String stapleMode;

	/**
	 * @return the numberOfCopies
	 */
	public int getNumberOfCopies() {
		return numberOfCopies;
	}

	/**
	 * @param numberOfCopies
	 *            the numberOfCopies to set
	 */
	public void setNumberOfCopies(int numberOfCopies) {
		this.numberOfCopies = numberOfCopies;
	}

	/**
	 * @return the colorMode
	 */
	public String getColorMode() {
		return colorMode;
	}

	/**
	 * @param colorMode
	 *            the colorMode to set
	 */
	public void setColorMode(String colorMode) {
		this.colorMode = colorMode;
	}

	/**
	 * @return the plex
	 */
	public String getPlex() {
		return plex;
	}

	/**
	 * @param plex
	 *            the plex to set
	 */
	public void setPlex(String plex) {
		this.plex = plex;
	}

	/**
	 * @return the holePunchMode
	 */
	public String getHolePunchMode() {
		return holePunchMode;
	}

	/**
	 * @param holePunchMode
	 *            the holePunchMode to set
	 */
	public void setHolePunchMode(String holePunchMode) {
		this.holePunchMode = holePunchMode;
	}

	/**
	 * @return the pageOrdering
	 */
	public String getPageOrdering() {
		return pageOrdering;
	}

	/**
	 * @param pageOrdering
	 *            the pageOrdering to set
	 */
	public void setPageOrdering(String pageOrdering) {
		this.pageOrdering = pageOrdering;
	}

	/**
	 * @return the stapleMode
	 */
	public String getStapleMode() {
		return stapleMode;
	}

	/**
	 * @param stapleMode
	 *            the stapleMode to set
	 */
	public void setStapleMode(String stapleMode) {
		this.stapleMode = stapleMode;
	}
}
