package com.fenrovex.cusa.meapmobile.android.client.print;

/**
 * All fields start null. printStatus is a plain String, so setPrintStatus accepts values outside
 * PrintStatus.
 */
public class PrintJob {
	public String fileLocation;
	public String jobID;
	public String jobName;
	/**
	 * Stored by reference, so later changes to that PrintOptions object show through this job.
	 */
	public PrintOptions printOptions;
	public String printStatus;

	/**
	 * @return the fileLocation
	 */
	public String getFileLocation() {
		return fileLocation;
	}

	/**
	 * @param fileLocation
	 *            the fileLocation to set
	 */
	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	/**
	 * @return the jobID
	 */
	public String getJobID() {
		return jobID;
	}

	/**
	 * @param jobID
	 *            the jobID to set
	 */
	public void setJobID(String jobID) {
		this.jobID = jobID;
	}

	/**
	 * @return the jobName
	 */
	public String getJobName() {
		return jobName;
	}

	/**
	 * @param jobName
	 *            the jobName to set
	 */
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	/**
	 * @return the printOptions
	 */
	public PrintOptions getPrintOptions() {
		return printOptions;
	}

	/**
	 * @param printOptions
	 *            the printOptions to set
	 */
	public void setPrintOptions(PrintOptions printOptions) {
		this.printOptions = printOptions;
	}

	/**
	 * @return the printStatus
	 */
	public String getPrintStatus() {
		return printStatus;
	}

	/**
	 * @param printStatus
	 *            the printStatus to set
	 */
	public void setPrintStatus(String printStatus) {
		this.printStatus = printStatus;
	}

}
