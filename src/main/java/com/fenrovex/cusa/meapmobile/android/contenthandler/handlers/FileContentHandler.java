/*
 * Reads a URI that names a file path directly. The scheme-specific part becomes a File, the last
 * path segment gives the display name, and that name's extension picks one of five MIME types. The
 * factory asks it only after the gallery and SAF checks fail, and only for URIs whose last segment
 * looks like name.ext.
 */
package com.fenrovex.cusa.meapmobile.android.contenthandler.handlers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fenrovex.cusa.meapmobile.android.contenthandler.Content;
import com.fenrovex.cusa.meapmobile.android.contenthandler.ContentHandler;
import com.fenrovex.cusa.meapmobile.android.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;

public class FileContentHandler implements ContentHandler {

  private static final String LOG_TAG = FileContentHandler.class.getSimpleName();

  private String getContentName(Context context, Uri uri) {
    return uri.getLastPathSegment();
  }

  private File getFile(Context context, Uri uri) {
    // Everything after the scheme and colon is used as the path; building the File does not check
    // that it exists.
    return new File(uri.getSchemeSpecificPart());
  }

  private String getMeapMimeType(Uri uri) {
    String mimeType = null;
    String fileName = uri.getLastPathSegment();

    // Matching ignores case, so REPORT.PDF gives application/pdf; among JPEG names only the jpg
    // extension is recognised.
    String fileExt = StringUtils.fileExt(fileName);
    if (fileExt == null) {
      Log.e(LOG_TAG, "Invalid filename " + fileName);
    } else if (fileExt.equalsIgnoreCase("pdf")) {
      mimeType = "application/pdf";
    } else if (fileExt.equalsIgnoreCase("jpg")) {
      mimeType = "image/jpg";
    } else if (fileExt.equalsIgnoreCase("txt")) {
      mimeType = "text/plain";
    } else if (fileExt.equalsIgnoreCase("tif") || fileExt.equalsIgnoreCase("tiff")) {
      mimeType = "image/tiff";
    } else if (fileExt.equalsIgnoreCase("xps")) {
      mimeType = "application/vnd.ms-xpsdocument";
    } else {
      // An unknown or missing extension leaves the type null, which getContent treats as
      // unsupported.
      Log.e(LOG_TAG, "Can't determine MIME type of " + fileExt + "; is it a MEAP compatible file?");
    }

    return mimeType;
  }

  @Override
  public Content getContent(Context context, Uri uri) {
    Content content = new Content();
    try {
      content.setFile(getFile(context, uri));
      content.setDisplayName(getContentName(context, uri));
      content.setMimeType(getMeapMimeType(uri));
      // A null type stops here, before any stream is opened.
      if (content.getMimeType() == null) {
        return null;
      }
      content.setContentUri(uri);
      // Opening the stream throws if the file is missing; any exception is logged and null is
      // returned.
      content.setInputStream(new FileInputStream(content.getFile()));
      content.setSize(content.getFile().length());
      return content;
    } catch (Exception e) {
      Log.e(LOG_TAG, "Could not obtain content object!", e);
    }
    return null;
  }

  @Override
  public boolean supportsProvider(Uri uri) {
    if (uri == null) {
      return false;
    }

    String possibleFilename = uri.getLastPathSegment();

    Log.d(LOG_TAG, "Checking possible filename: " + possibleFilename);

    // The last segment needs at least one character, then a dot, then word characters, so a.pdf
    // and archive.tar.gz pass but .pdf, a name with no dot, or a.b-c fail.
    return !TextUtils.isEmpty(possibleFilename) && possibleFilename.matches("^.+\\.\\w+");
  }

}
