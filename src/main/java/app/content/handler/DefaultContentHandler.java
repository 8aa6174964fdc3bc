/*
 * Opens a Uri by asking the content resolver for its MIME type, mapping a few supported types to
 * fixed type names and file suffixes, and copying the content into a temp file in the app's cache
 * directory. The returned ContentObject reads from that copy and owns it through tempFile, which
 * ContentObject's finalizer deletes. Unsupported types and I/O failures both give null.
 */
package app.content.handler;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.content.ContentHandler;
import app.content.ContentObject;
import app.pairing.util.AndroidUtils;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DefaultContentHandler implements ContentHandler {
    @Override
    public ContentObject open(Context context, Uri uri) {
        ContentObject contentObject = new ContentObject();
        // No reported type reads as "null", which matches none of the types below.
        String mimeType = String.valueOf(context.getContentResolver().getType(uri));
        String filename = null;

        // Checks run in this order and use substring tests, so "application/pdf" matches "/pdf",
        // "image/tiff" is caught by "/tif", and "image/jpeg" becomes "image/jpg" with suffix
        // "jpg".
        if(mimeType.toLowerCase().contains("/pdf"))
        {
            contentObject.mimeType = "application/pdf";
            filename = "pdf";
        }
        else if (mimeType.toLowerCase().contains("/jpg") || mimeType.toLowerCase().contains("/jpeg"))
        {
            contentObject.mimeType = "image/jpg";
            filename = "jpg";
        }
        else if(mimeType.toLowerCase().contains("/tif") || mimeType.toLowerCase().contains("/tiff"))
        {
            contentObject.mimeType = "image/tiff";
            filename = "tiff";
        }
        else if(mimeType.toLowerCase().contains("text/plain"))
        {
            contentObject.mimeType= "text/plain";
            filename = "txt";
        }
        else if(mimeType.toLowerCase().contains("application/vnd.ms-xpsdocument"))
        {
            contentObject.mimeType = "application/vnd.ms-xpsdocument";
            filename = "xps";
        }
        else {
            Log.e("DefaultContentHandler", "Received unsupported type, exiting...: " + mimeType);
            return null;
        }

        try {
            // The temp name is a timestamped prefix, a part generated by createTempFile, then the
            // type word as suffix.
            File tempFile = File.createTempFile(AndroidUtils.createTimestampedName(), filename, AndroidUtils.getCacheDirectory(context));
            IOUtils.copy(context.getContentResolver().openInputStream(uri), new FileOutputStream(tempFile));

            contentObject.fileName = tempFile.getName();
            contentObject.tempFile = tempFile;
            // Stream and size both come from the finished copy, not the source, so size is the
            // number of bytes written to the cache file.
            contentObject.stream = new FileInputStream(contentObject.tempFile);
            contentObject.size = contentObject.tempFile.length();

            Log.d("DefaultContentHandler", "Using default content handler.");
        }
        catch (IOException e) {
            Log.e("DefaultContentHandler", "Unable to create temporary file!", e);
            return null;
        }

        return contentObject;
    }
}
