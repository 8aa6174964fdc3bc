/*
 * Reads images served by the device media store or the gallery provider. It queries the URI for
 * path, display name and size, fills Content from the first row, and opens the image data through
 * the content resolver. PNG names trigger an in-memory JPEG conversion. The factory asks this
 * handler before the SAF handler, so media URIs never reach it.
 */
package com.fenrovex.cusa.meapmobile.android.contenthandler.handlers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.fenrovex.cusa.meapmobile.android.contenthandler.Content;
import com.fenrovex.cusa.meapmobile.android.contenthandler.ContentHandler;
import com.fenrovex.cusa.meapmobile.android.util.ImageUtils;
import com.fenrovex.cusa.meapmobile.android.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class LocalGalleryContentHandler implements ContentHandler {

  /**
   * Column order matters: getContent reads indexes 0, 1 and 2 as path, name and size; the MIME
   * type column is requested but not read.
   */
  private final String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.MIME_TYPE};

  @Override
  public Content getContent(Context context, Uri uri) {
    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

    try {
      int pathColumn = cursor.getColumnIndex(projection[0]);
      int nameColumn = cursor.getColumnIndex(projection[1]);
      int sizeColumn = cursor.getColumnIndex(projection[2]);
      // Only the first row is used; an empty result makes the following reads throw, which ends in
      // the catch and a null return.
      cursor.moveToFirst();

      String pathName = cursor.getString(pathColumn);
      String contentName = cursor.getString(nameColumn);
      Log.i("LocalGalleryPrinter", "Content Name: " + contentName);
      Log.i("LocalGalleryPrinter", "Path Name: " + pathName);

      Content content = new Content();

      // With no path value the Content has no File, yet data still flows through the resolver
      // stream below.
      if (pathName != null) {
        content.setFile(new File(pathName));
      }

      content.setDisplayName(contentName);

      // This may be null; fall back to image/jpg
      String mimeType = context.getContentResolver().getType(uri);
      // Both a missing type and image/jpeg end up as image/jpg; other types such as image/png pass
      // through unchanged here.
      if (mimeType == null || mimeType.length() < 1 || mimeType.equalsIgnoreCase("image/jpeg")) {
        mimeType = "image/jpg";
      }

      content.setMimeType(mimeType);
      content.setContentUri(uri);

      long fileSize = 0;

      // PNG images are re-encoded as JPEG in memory and typed so, and the size is the byte count
      // after conversion rather than the stored size.
      if (StringUtils.fileExt(contentName).equals("png")) {
        content.setMimeType("image/jpg");
        ByteArrayOutputStream baos = ImageUtils.convertToJpeg(context.getContentResolver().openInputStream(uri));
        content.setInputStream(new ByteArrayInputStream(baos.toByteArray()));
        fileSize = baos.toByteArray().length;
      } else {
        content.setInputStream(context.getContentResolver().openInputStream(uri));
        fileSize = cursor.getLong(sizeColumn);
      }

      // Even the converted PNG's byte count is set only when the provider returned a size column.
      if (sizeColumn > -1) {
        content.setSize(fileSize);
      }
      return content;
    } catch (Exception e) {
      Log.e("LocalGalleryContentHandler", "Cannot get content object: ", e);
    }
    return null;
  }

  @Override
  public boolean supportsProvider(Uri uri) {
    if (uri == null) {
      return false;
    } else {
      // Matching is by substring of the whole URI text: the two media store image tables and the
      // picasa gallery path are accepted, with any id after the final slash.
      return uri.toString().contains("content://media/external/images/media/") ||
        uri.toString().contains("content://media/internal/images/media/") ||
        uri.toString().contains("content://com.google.android.gallery3d.provider/picasa/");
    }
  }

}
