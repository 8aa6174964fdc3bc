package app.content.handler;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.content.ContentHandler;
import app.content.ContentObject;
import app.pairing.util.AndroidUtils;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SafContentHandler implements ContentHandler {
    @Override
    public ContentObject open(Context context, Uri uri) {
        ContentObject contentObject = new ContentObject();
        // No reported type reads as "null", which matches none of the types below.
        String mimeType = String.valueOf(context.getContentResolver().getType(uri));
        String filename = null;

        // Substring tests in this order: "image/jpeg" matches "/jpeg" and becomes "image/jpg" with
        // extension "jpg", while "image/tif" and "image/tiff" both match "/tif".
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
            // The suffix gets a leading dot, so a PDF copy ends in ".pdf" after the timestamped
            // prefix and generated part, keeping a real extension.
            File tempFile = File.createTempFile(AndroidUtils.createTimestampedName(), "." + filename, AndroidUtils.getCacheDirectory(context));
            IOUtils.copy(context.getContentResolver().openInputStream(uri), new FileOutputStream(tempFile));

            contentObject.fileName = tempFile.getName();
            contentObject.tempFile = tempFile;
            contentObject.stream = new FileInputStream(contentObject.tempFile);
            contentObject.size = contentObject.tempFile.length();

            Log.d("SAFContentHandler", "Using SAF content handler.");
        }
        catch (IOException e) {
            Log.e("SAFContentHandler", "Unable to create temporary file!", e);
            return null;
        }

        return contentObject;
    }

    /**
     * We are only capable of handling certain URIs.
     *
     * @param uri The {@link Uri} to process
     * @return {@code true} if we can handle it, {@code false} otherwise
     */
    public boolean canHandle(Uri uri) {
        if (uri == null) {
            return false;
        }
        String filename = uri.toString();
        Log.d("SAFContentHandler", "Checking possible filename: " + filename);
        return !TextUtils.isEmpty(filename) && filename.contains("content://");
    }
}
