/*
 * Picks one handler for a URI by asking the gallery, SAF and file handlers in turn, falls back to
 * the default handler, and then asks the chosen handler for the Content. The handlers are single
 * static instances shared by all callers, so they must keep no per-call state.
 */
package com.fenrovex.cusa.meapmobile.android.contenthandler;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.fenrovex.cusa.meapmobile.android.contenthandler.handlers.DefaultContentHandler;
import com.fenrovex.cusa.meapmobile.android.contenthandler.handlers.FileContentHandler;
import com.fenrovex.cusa.meapmobile.android.contenthandler.handlers.LocalGalleryContentHandler;
import com.fenrovex.cusa.meapmobile.android.contenthandler.handlers.SAFContentHandler;

import java.util.HashMap;
import java.util.Map;

public class ContentHandlerFactory {

  private static ContentHandler localGalleryHandler = new LocalGalleryContentHandler();
  private static ContentHandler fileContentHandler = new FileContentHandler();
  private static ContentHandler defaultContentHandler = new DefaultContentHandler();
  private static ContentHandler safContentHandler = new SAFContentHandler();
  private static final String LOG_TAG = "ContentHandlerFactory";

  private static Map<String, Content> contentCache = new HashMap<>();

  public static void clearContentCache() {
    contentCache.clear();
  }

  public static Content getContentForUri(Context context, Uri uri) {
    return getHandler(uri).getContent(context, uri);
  }

  /**
   * The first handler whose supportsProvider accepts wins, so a content URI ending in a name like
   * report.pdf is claimed by the SAF handler before the file handler is ever asked.
   */
  public static ContentHandler getHandler(Uri uri) {
    // Gallery images are content URIs too, so the gallery handler is asked before the SAF one.
    if (localGalleryHandler.supportsProvider(uri)) {
      return localGalleryHandler;
    } else if (safContentHandler.supportsProvider(uri)) {
      return safContentHandler;
    } else if (fileContentHandler.supportsProvider(uri)) {
      return fileContentHandler;
    } else {
      // Also reached for a null URI, since the gallery, SAF and file checks all return false on
      // null.
      Log.i(LOG_TAG, "Can't find a handler for URI " + uri + ", trying default handler...");
      return defaultContentHandler;
    }
  }

}
