package com.fenrovex.cusa.meapmobile.android.contenthandler.handlers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import com.fenrovex.cusa.meapmobile.android.contenthandler.Content;
import com.fenrovex.cusa.meapmobile.android.contenthandler.ContentHandler;
import com.fenrovex.cusa.meapmobile.android.util.AndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SAFContentHandler implements ContentHandler {

  @Override
  public Content getContent(Context context, Uri contentUri) {
    String ext = null;
    Content content = new Content();
    // No reported type reads as "null", which matches none of the types below.
    String type = String.valueOf(context.getContentResolver().getType(contentUri));
    // Substring matching on the lowercased type: for example, image/jpeg gives image/jpg with ext
    // jpg, so the temp file ends in .jpg.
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
      Log.e("DefaultContentHandler", "Received unsupported type, exiting...: " + type);
      return null;
    }

    File file = null;

    try {
      // The dot is added here because createTempFile uses the suffix verbatim; an IOException from
      // it or from the copy returns null.
      file = File.createTempFile(AndroidUtils.getCanonTempFileName(), "." + ext, AndroidUtils.getCanonTempFileDirectory(context));
      IOUtils.copy(context.getContentResolver().openInputStream(contentUri), new FileOutputStream(file));
      // The display name is the generated temp name, not the document's own name.
      content.setDisplayName(file.getName());
      content.setTempFile(file);
      content.setInputStream(new FileInputStream(content.getTempFile()));
      // Size is read from the temp file after copying, so it reflects the bytes actually copied.
      content.setSize(content.getTempFile().length());
      content.setContentUri(contentUri);
      Log.d(LOG_TAG, "Using SAF content handler.");
      return content;
    } catch (IOException e) {
      Log.e(LOG_TAG, "Unable to create temporary file!", e);
    }

    return null;
  }

  @Override
  public boolean supportsProvider(Uri uri) {

    if (uri == null) {
      return false;
    }

    String possibleFilename = uri.toString();

    Log.d(LOG_TAG, "Checking possible filename: " + possibleFilename);

    return !TextUtils.isEmpty(possibleFilename) && possibleFilename.contains("content://");
  }

  private static final String LOG_TAG = SAFContentHandler.class.getSimpleName();

}
