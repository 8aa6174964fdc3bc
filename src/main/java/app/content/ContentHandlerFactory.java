package app.content;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.content.handler.DefaultContentHandler;
import app.content.handler.FileContentHandler;
import app.content.handler.GalleryContentHandler;
import app.content.handler.SafContentHandler;

/**
 * Picks the {@link ContentHandler} that fits a given {@link Uri}.
 */
public class ContentHandlerFactory {
    public static ContentHandler galleryHandler;
    public static ContentHandler fileHandler;
    public static ContentHandler safHandler;
    public static ContentHandler defaultHandler;

    static {
        galleryHandler = new GalleryContentHandler();
        fileHandler = new FileContentHandler();
        defaultHandler = new DefaultContentHandler();
        safHandler = new SafContentHandler();
    }

    /**
     * Picks the handler from the Uri alone. The handler's open result, including null, is returned
     * unchanged.
     */
    public static ContentObject create(Context context, Uri uri) {
        ContentHandler handler;

        // The gallery's images are content Uris too, so they are checked before the SAF handler.
        if (((GalleryContentHandler) galleryHandler).canHandle(uri)) {
            handler = galleryHandler;
        } else if (((SafContentHandler) safHandler).canHandle(uri)) {
            handler = safHandler;
        } else if (((FileContentHandler) fileHandler).canHandle(uri)) {
            handler = fileHandler;
        } else {
            // fall back to the default handler
            Log.i("ContentHandlerFactory", "Can't find a handler for URI " + uri + ", trying default handler...");
            // The default handler may still return null for a type it doesn't support.
            handler = defaultHandler;
        }
        return handler.open(context, uri);
    }
}
