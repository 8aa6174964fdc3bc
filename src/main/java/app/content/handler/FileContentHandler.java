/*
 * Serves Uris whose last path segment looks like a file name with an extension, reading straight
 * from the file the Uri names without copying it. canHandle checks only the name's shape. open
 * then derives the MIME type from the extension and returns null when it is not one of five
 * supported kinds. Any exception while opening, such as a missing file, is logged and turned into
 * null.
 */
package app.content.handler;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.content.ContentHandler;
import app.content.ContentObject;

import com.fenrovex.cusa.meapmobile.android.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;

public class FileContentHandler implements ContentHandler {
    /**
     * Opens up a content object for use, specifically for a file-based Uri.
     *
     * @param context Android Context
     * @param uri {@link Uri} pointing to the file
     * @return A {@link ContentObject} or {@code null} on error.
     */
    @Override
    public ContentObject open(Context context, Uri uri) {
        ContentObject contentObject = new ContentObject();
        try {
            // The path is the Uri with its scheme removed; the file is opened only after the type
            // check below passes.
            contentObject.file = new File(uri.getSchemeSpecificPart());
            contentObject.fileName = uri.getLastPathSegment();
            // Null for an unknown extension, which gives a null result.
            contentObject.mimeType = getMimeType(uri);
            if (contentObject.mimeType == null) {
                return null;
            }
            contentObject.stream = new FileInputStream(contentObject.file);
            contentObject.size = contentObject.file.length();

            return contentObject;
        } catch (Exception e) {
            Log.e("FileContentHandler", "Could not obtain content object!", e);
        }

        return null;
    }

    /**
     * Maps the extension case-insensitively, e.g. "scan.TIF" gives "image/tiff" and "photo.jpg"
     * gives "image/jpg"; a missing or unknown extension is logged and yields null.
     */
    public final String getMimeType(Uri uri) {
        String filename = uri.getLastPathSegment();
        String extension = StringUtils.fileExt(filename);
        if (extension == null) {
            Log.e("FileContentHandler", "Invalid filename " + filename);
        } else if (extension.equalsIgnoreCase("pdf")) {
            return "application/pdf";
        } else if (extension.equalsIgnoreCase("jpg")) {
            return "image/jpg";
        } else if (extension.equalsIgnoreCase("txt")) {
            return "text/plain";
        } else if (extension.equalsIgnoreCase("tif") || extension.equalsIgnoreCase("tiff")) {
            return "image/tiff";
        } else if (extension.equalsIgnoreCase("xps")) {
            return "application/vnd.ms-xpsdocument";
        } else {
            Log.e("FileContentHandler", "Can't determine MIME type of " + extension + "; is it a MEAP compatible file?");
        }
        return null;
    }

    public boolean canHandle(Uri uri) {
        if (uri == null) {
            return false;
        }
        String filename = uri.getLastPathSegment();
        Log.d("FileContentHandler", "Checking possible filename: " + filename);
        // The whole name must match: "report.pdf" and "a.b.c" pass, while "README" or "file."
        // fail, since a dot followed by at least one word character must end it.
        return !TextUtils.isEmpty(filename) && filename.matches("^.+\\.\\w+");
    }
}
