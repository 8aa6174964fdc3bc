/*
 * Request body read from an input stream that reports upload progress: writeTo wraps the output
 * stream in a ProgressOutputStream carrying the given listeners, then lets the parent copy the
 * input through it.
 */
package app.net.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

/**
 * Upload entity w/ progress notification
 *
 */

public class UploadEntity extends InputStreamEntity {
	public long contentLength;

	public ProgressOutputStream progressStream;
	public ProgressOutputStream.ProgressListener[] listeners;

	public UploadEntity(final InputStream inputStream, final long length, ProgressOutputStream.ProgressListener... listeners) {
		super(inputStream, length);
		contentLength = length;
		this.listeners = listeners;
	} // UploadEntity()

	@Override
	public void writeTo(final OutputStream outputStream) throws IOException {
		// A new wrapper is made for each writeTo call, so a repeated write restarts the count at
		// zero.
		progressStream = new ProgressOutputStream(outputStream, contentLength);
		for (ProgressOutputStream.ProgressListener l : listeners) {
			progressStream.listeners.add(l);
		} // for ()
		super.writeTo(progressStream);
	} // writeTo()
} // class UploadEntity
