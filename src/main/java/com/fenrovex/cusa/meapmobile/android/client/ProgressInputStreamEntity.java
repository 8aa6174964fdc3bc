package com.fenrovex.cusa.meapmobile.android.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

/**
 * Client-specific utility to extend Apache's InputStreamEntity to enable transfer
 * notifications and progress.
 */
public class ProgressInputStreamEntity extends InputStreamEntity {
	private OutputStreamProgress.UploadProgressListener[] listeners;
	private OutputStreamProgress outstream;
	private long contentLength;
	
	/** 
	 * Constructor that takes additional field to provide content length and registers the 
	 * ProgressListeners.
	 * @param inputstream The InputStream that provides the entity content.
	 * @param contentlength The length of the content provided by the InputStream.
	 * @param uploadListener The listeners to be notified when progress is made in the upload 
	 * stream.
	 */
	public ProgressInputStreamEntity(InputStream inputstream, long contentlength, OutputStreamProgress.UploadProgressListener... uploadListener){
		super(inputstream, contentlength);
		this.contentLength = contentlength;
		this.listeners = uploadListener;
	}
	
	/**
	 * Wraps the given stream in an OutputStreamProgress with the registered listeners
	 * attached, then writes the content to it.
	 */
	@Override
	public void writeTo(OutputStream outstr) throws IOException {
		outstream = new OutputStreamProgress(outstr,contentLength);
		for(OutputStreamProgress.UploadProgressListener listener : listeners){
			outstream.addProgressListener(listener);
		}
		super.writeTo(outstream);
	}
}
