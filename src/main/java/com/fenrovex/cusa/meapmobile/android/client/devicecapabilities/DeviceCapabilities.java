/*
 * Pairs a printer capability object with a scanner one, both created empty at construction, so the
 * getters return non-null until a setter is passed null; the setters replace the whole object
 * rather than its contents.
 */
package com.fenrovex.cusa.meapmobile.android.client.devicecapabilities;

public class DeviceCapabilities {
	public PrinterCapabilities printerCapabilities = new PrinterCapabilities();
	public ScannerCapabilities scannerCapabilities = new ScannerCapabilities();

	public PrinterCapabilities getPrinterCapabilities() {
		return this.printerCapabilities;
	}

	public void setPrinterCapabilities(PrinterCapabilities printerCapabilities) {
		this.printerCapabilities = printerCapabilities;
	}

	public ScannerCapabilities getScannerCapabilities() {
		return this.scannerCapabilities;
	}

	public void setScannerCapabilities(ScannerCapabilities scannerCapabilities) {
		this.scannerCapabilities = scannerCapabilities;
	}
}
