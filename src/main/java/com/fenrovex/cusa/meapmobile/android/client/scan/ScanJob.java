/*
 * Holds the state of one scan job as public fields with matching getters and setters. No accessor
 * validates or copies its value, so fields can also be read or written directly.
 */
package com.fenrovex.cusa.meapmobile.android.client.scan;

public class ScanJob {
    public String  jobID;
    public ScanOptions  scanOptions;
    /**
     * Plain String that nothing here limits to the ScanStatus constants; it stays null until set.
     */
    public String  scanStatus;
    public String  fileLocation;
    /**
     * Defaults to 0 until set, and negative counts are not rejected.
     */
    public int     numberOfPages;
    public boolean thumbnailSupported;

    public String getFileLocation() {
        return fileLocation;
    }

    public String getJobID() {
        return jobID;
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    public ScanOptions getScanOptions() {
        return scanOptions;
    }

    public String getScanStatus() {
        return scanStatus;
    }

    public boolean isThumbnailSupported() {
        return thumbnailSupported;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public void setScanOptions(ScanOptions scanOptions) {
        this.scanOptions = scanOptions;
    }

    public void setScanStatus(String scanStatus) {
        this.scanStatus = scanStatus;
    }

    public void setThumbnailSupported(boolean thumbnailSupported) {
        this.thumbnailSupported = thumbnailSupported;
    }
}
