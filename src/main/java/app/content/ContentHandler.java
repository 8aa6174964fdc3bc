package app.content;

import android.content.Context;
import android.net.Uri;

/**
 * Turns a Uri into a ContentObject. Implementations return null when the content can't be opened.
 */
public interface ContentHandler {
    /**
     * Opens up a content object for use.
     * @param context An Android {@link Context}.
     * @param uri The {@link Uri} pointing to the content we want to open.
     * @return A {@link ContentObject}, or {@code null} if we can't get it.
     */
    ContentObject open(Context context, Uri uri);
}
