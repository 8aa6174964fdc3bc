package com.fenrovex.cusa.meapmobile.android.client.file;

import com.fenrovex.cusa.meapmobile.android.client.OutputStreamProgress;
import com.fenrovex.cusa.meapmobile.android.client.RestfulClient;
import com.fenrovex.cusa.meapmobile.android.client.session.SessionCredentials;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class provides native access to the MEAP REST API for file I/O.
 */
public class FileClient extends RestfulClient {

	public FileClient(String apiRootUrl, SessionCredentials credentials) {
		super(apiRootUrl + "/File", credentials);
	}

	/** Download a file from device */
	public void downloadFile(String userId, String fileName, OutputStream outputStream) {
		// Path is "/{userId}/{fileName}"; fileName is not encoded, so a "/" inside it adds further
		// path levels.
		this.doGet("/" + userId + "/" + fileName, outputStream);
	}
	
	/** Download a file from device */
	public void downloadMyFile(String fileName, OutputStream outputStream) {
		// The "My" variants use this client's auth token as the user ID segment.
		downloadFile(getAuthToken(), fileName, outputStream);
	}
		
	/** Upload file to device */
	public void uploadFile(String userId, String fileName, String contentType, InputStream inputStream, int contentLength) {
		// contentLength is an int, so one upload is limited to Integer.MAX_VALUE bytes (about 2
		// GiB).
		this.doPut("/" + userId + "/" + fileName, inputStream, contentType, contentLength);
	}
	
	/** Upload file to device */
	public void uploadMyFile(String fileName, String contentType, InputStream inputStream, int contentLength) {
		uploadFile(getAuthToken(), fileName, contentType, inputStream, contentLength);
	}
	
	/** Download a file from device */
	public void downloadFile(String userId, String letter, String fileName, OutputStream outputStream) {
		// Adds a "letter" segment: "/{userId}/{letter}/{fileName}". Because it differs from the
		// overload above only by one extra String, argument order decides which path is built.
		this.doGet("/" + userId + "/" + letter + "/" + fileName, outputStream);
	}
	
	/** Download a file from device */
	public void downloadMyFile(String letter, String fileName, OutputStream outputStream) {
		downloadFile(getAuthToken(), letter, fileName, outputStream);
	}
		
	/** Upload file to device */
	public void uploadFile(String userId, String fileName, String contentType, InputStream inputStream, int contentLength, OutputStreamProgress.UploadProgressListener... uploadListeners) {
		// A call without listeners binds to the non-varargs overload above; when this one is
		// called with none, uploadListeners is an empty array, not null.
		this.doPut("/" + userId + "/" + fileName, inputStream, contentType, contentLength, uploadListeners);
	}
	
	/** Upload file to device */
	public void uploadMyFile(String fileName, String contentType, InputStream inputStream, int contentLength, OutputStreamProgress.UploadProgressListener... uploadListeners) {
		uploadFile(getAuthToken(), fileName, contentType, inputStream, contentLength, uploadListeners);
	}

}
