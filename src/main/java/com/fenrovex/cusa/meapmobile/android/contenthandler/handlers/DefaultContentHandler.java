/*
 * Turns a URI of any kind into Content. It asks the content resolver for the URI's MIME type and
 * maps it onto one of five supported types. It then copies the data into a temporary file, whose
 * stream and length fill the Content. The factory uses it last, for URIs no other handler claims.
 */
package com.fenrovex.cusa.meapmobile.android.contenthandler.handlers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import com.fenrovex.cusa.meapmobile.android.contenthandler.Content;
import com.fenrovex.cusa.meapmobile.android.contenthandler.ContentHandler;
import com.fenrovex.cusa.meapmobile.android.util.AndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DefaultContentHandler implements ContentHandler {

  private static final String LOG_TAG = DefaultContentHandler.class.getSimpleName();

  @Override
  public Content getContent(Context context, Uri contentUri) {
    // Becomes the suffix of the temporary file name.
    String ext = null;
    Content content = new Content();
    // No reported type reads as "null", which matches none of the types below.
    String type = String.valueOf(context.getContentResolver().getType(contentUri));
    // Matching is by substring of the lowercased type, so image/jpeg is stored as image/jpg, and a
    // type with parameters such as text/plain; charset=utf-8 still matches.
    if (type.toLowerCase().contains("/pdf")) {
      content.setMimeType("application/pdf");
      ext = "pdf";
    } else if (type.toLowerCase().contains("/jpg") || type.toLowerCase().contains("/jpeg")) {
      content.setMimeType("image/jpg");
      ext = "jpg";
    } else if (type.toLowerCase().contains("/tif") || type.toLowerCase().contains("/tiff")) {
      content.setMimeType("image/tiff");
      ext = "tiff";
    } else if (type.toLowerCase().contains("text/plain")) {
      content.setMimeType("text/plain");
      ext = "txt";
    } else if (type.toLowerCase().contains("application/vnd.ms-xpsdocument")) {
      content.setMimeType("application/vnd.ms-xpsdocument");
      ext = "xps";
    } else {
      // Unsupported types return null before any file is created.
      Log.e(LOG_TAG, "Received unsupported type, exiting...: " + type);
      return null;
    }
    File file = null;

    // Copy the content into a temporary file so that its length is known.
    try {
      // The name and directory come from AndroidUtils, and ext is appended exactly as given; an
      // IOException here or during the copy ends in the catch and a null return.
      file = File.createTempFile(AndroidUtils.getCanonTempFileName(), ext, AndroidUtils.getCanonTempFileDirectory(context));
      IOUtils.copy(context.getContentResolver().openInputStream(contentUri), new FileOutputStream(file));
      // The display name is the generated temp file name, not the source's own name.
      content.setDisplayName(file.getName());
      content.setTempFile(file);
      // The stream is opened on the copy after writing, so it reads from the start, and the temp
      // file is kept in the Content alongside it.
      content.setInputStream(new FileInputStream(content.getTempFile()));
      content.setSize(content.getTempFile().length());
      content.setContentUri(contentUri);
      Log.d(LOG_TAG, "Using default content handler.");
      return content;
    } catch (IOException e) {
      Log.e(LOG_TAG, "Unable to create temporary file!", e);
    }

    return null;
  }

  @Override
  public boolean supportsProvider(Uri uri) {
    // Accepting every URI is what lets the factory use this handler as its last resort.
    return true; // Always return true.
  }

}
