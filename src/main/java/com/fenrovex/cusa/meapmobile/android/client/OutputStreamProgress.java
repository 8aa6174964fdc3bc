package com.fenrovex.cusa.meapmobile.android.client;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Client utility for keeping track of upload progress in an MEAPmobile application and reporting
 * the current progress to the client.
 */
public class OutputStreamProgress extends OutputStream {
	private final OutputStream outstream;
	private long bytesWritten = 0;
	private List<UploadProgressListener> listeners;
	private long totalSize;

	/**
	 * Writes a single byte to the wrapped OutputStream and reports the progress.
	 * This is the corresponding single byte method provided by the OutputStream base class.
	 * @param b The byte that should be written.
	 * @throws IOException If the wrapped stream fails to write.
	 */
	@Override
	public void write(int b) throws IOException {
		outstream.write(b);
		bytesWritten++;
		notifyListeners();
	}

	/**
	 * Writes a block of data to the wrapped OutputStream and reports the progress.
	 * This is the corresponding block write method provided by the OutputStream base class.
	 * @param b A block of data to be written to the output stream.
	 * @throws IOException If the wrapped stream fails to write.
	 */
	@Override
	public void write(byte[] b) throws IOException {
		outstream.write(b);
		bytesWritten += b.length;
		notifyListeners();
	}
	
	/**
	 * Writes a block of data to the wrapped OutputStream that starts at off and
	 * continues on for len bytes, and reports the progress.
	 * @param b The block of data to be written.
	 * @param off The position in the buffer to start writing at.
	 * @param len The number of bytes to write.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException{
		outstream.write(b,off,len);
		bytesWritten += len;
		notifyListeners();
	}

	/**
	 * Constructor that indicates the completed length of the data transfer (how large the stream is.)
	 * @param os The output stream to wrap with progress tracking.
	 * @param totalLength The size of the stream to wrap.
	 */
	public OutputStreamProgress(OutputStream os, long totalLength){
		super();
		this.outstream = os;
		this.totalSize = totalLength;
		this.listeners = new ArrayList<UploadProgressListener>();
	}

	/**
	 * Adds a new client listener that is notified when progress on the stream is made.
	 * @param listen The UploadProgressListener to add.
	 */
	public void addProgressListener(UploadProgressListener listen){
		listeners.add(listen);
	}

	/**
	 * Closes the wrapped stream.
	 */
	@Override
	public void close() throws IOException {
		outstream.close();
	}

	/**
	 * Flushes the wrapped stream.
	 */
	@Override
	public void flush() throws IOException {
		outstream.flush();
	}

	/**
	 * The number of bytes that the wrapped stream has written.
	 * @return The current number of bytes that have been written to the wrapped stream.
	 */
	public long getWrittenLength(){
		return bytesWritten;
	}

	/**
	 * Uses the list of attached listeners to alert the user that progress has been made.
	 */
	public void notifyListeners(){
		for(UploadProgressListener listen : listeners){
			listen.onDataTransferred(bytesWritten, totalSize);
		}
	}

	/**
	 * Removes the given progress listener.
	 * @param listen The listener to remove.
	 */
	public void removeProgressListener(UploadProgressListener listen){
		listeners.remove(listen);
	}

	/**
	 * Basic interface specifying the need to respond to progress made when writing a stream.
	 */
	public interface UploadProgressListener {
		/**
		 * Method that will be called to inform the class listening of progress made on the
		 * wrapped stream.
		 * @param transferredBytes The number of bytes that have been written in the transfer.
		 * @param totalSize The total size of the transfer.
		 */
		public void onDataTransferred(long transferredBytes, long totalSize);
	}
}
