package com.fenrovex.cusa.meapmobile.android.client;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Abstraction of standard java.io functionality related to copying data between input and
 * output streams.
 */
public class DataPipe {

    /**
     * Streams data from the input stream into a buffer, then writes the buffer to 
     * the output stream, looping until the input has reached the end of the stream.
     * @param is The source of data for the process to copy.
     * @param os The destination for the data to be written.
     * @param buffer The buffer the stream will use to stage the data while transferring.
     * @return  The total size of the data that has gone through the stream.
     * @throws  IOException If the stream was unable to finish the read and write, or
     * the calling thread was interrupted.
     */
    public static int flow (InputStream is, OutputStream os, byte[] buffer) throws IOException {
        int total = 0;
        while(true) {
            int count = is.read(buffer);
            if (count < 0) break;
            total += count;
            if(Thread.interrupted()){
                Log.w("DataPipe", "Current thread has been interrupted, finishing now!");
                throw new InterruptedIOException("Calling thread was interrupted.");
            }
            os.write(buffer, 0, count);
        }
        return total;
    }
    /**
     * Starts the data flow process with the provided parameters, but this overloaded version
     * will observe the given AsyncTask and stop processing incoming data at any point in
     * which the AsyncTask has been cancelled.
     * @param is The source of data for the process to copy.
     * @param os The destination for the data to be written.
     * @param buffer The buffer that will be used to stage data as it is copied from is to os.
     * @param task The async task that called flow and may cancel the process at 
     * anytime.
     * @return The total size of the data that was written to the output stream.
     * @throws IOException If the stream was unable to finish the read and write.
     */
    public static int flow(InputStream is, OutputStream os, byte[] buffer, AsyncTask<?,?,?> task) 
        throws IOException {
        int total = 0;
        while(true){
            int count = is.read(buffer);
            if(count < 0 ) break;
            if(task != null && task.isCancelled()){
                Log.w("DataPipe", "AsyncTask has been canceled, finishing now!");
                break;
            }
            total += count;
            os.write(buffer, 0, count);
        }
        return total;
    }
}
