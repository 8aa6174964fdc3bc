/*
 * Output stream wrapper that forwards every write to another stream and, after each write returns,
 * adds the byte count to bytesWritten and reports it with totalLength to every registered
 * listener.
 */
package app.net.upload;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Progress notification for network requests
 *
 */

public class ProgressOutputStream extends OutputStream {
	public interface ProgressListener {
		void onProgress(long transferred, long total);
	} // interface ProgressListener

	public final OutputStream wrappedStream;

	public long bytesWritten = 0L;
	/**
	 * Taken as given and only passed to listeners; writes are not checked against it.
	 */
	public long totalLength;   // total number of bytes to be written to a stream

	/**
	 * Starts empty; callers add listeners directly to this list, as UploadEntity does.
	 */
	public List<ProgressListener> listeners;


	public ProgressOutputStream(OutputStream outputStream, long totalLength) {
		wrappedStream = outputStream;

		this.totalLength = totalLength;

		listeners = new ArrayList<>();
	} // ProgressOutputStream()


	public void notifyListeners() {
		for (ProgressListener l : listeners) {
			l.onProgress(bytesWritten, totalLength);
		} // for ()
	} // notifyListeners()

	@Override
	public void close() throws IOException {
		wrappedStream.close();
	} // close()

	@Override
	public void flush() throws IOException {
		wrappedStream.flush();
	} // flush()

	@Override
	public void write(int i) throws IOException {
		// Counting follows the delegate call, so a write that throws is neither counted nor
		// reported; each single-byte write notifies the listeners once.
		wrappedStream.write(i);
		bytesWritten += 1;
		notifyListeners();
	} // write()

	@Override
	public void write(byte[] b) throws IOException {
		wrappedStream.write(b);
		bytesWritten += b.length;
		notifyListeners();
	} // write

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		wrappedStream.write(b, off, len);
		bytesWritten += len;
		notifyListeners();
	} // write()
} // class ProgressOutputStream
