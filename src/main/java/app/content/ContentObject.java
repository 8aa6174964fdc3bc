/*
 * Holds an opened item's name, MIME type, stream, size and backing file; when collected, finalize
 * deletes tempFile if it is set and still exists.
 */
package app.content;

import java.io.File;
import java.io.InputStream;

public class ContentObject {
    public String fileName;
    public String mimeType;
    public InputStream stream;
    public long size;
    public File file;

    public File tempFile;

    @Override
    public void finalize() throws Throwable{
        super.finalize();
            if(tempFile != null)
            {
                if(tempFile.exists())
                {
                    tempFile.delete();
                }
            }
    }
}
