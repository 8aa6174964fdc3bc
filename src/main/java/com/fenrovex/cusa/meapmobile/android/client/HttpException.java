/*
 * Unchecked exception whose only payload is an int error code; no message is set.
 */
package com.fenrovex.cusa.meapmobile.android.client;

public class HttpException extends RuntimeException {
	public int errorCode;

	public HttpException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
