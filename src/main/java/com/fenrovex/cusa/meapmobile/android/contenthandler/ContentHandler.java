/*
 * Lets a source report whether it handles a URI and turn that URI into Content.
 */
package com.fenrovex.cusa.meapmobile.android.contenthandler;

import android.content.Context;
import android.net.Uri;

public interface ContentHandler {

  Content getContent(Context context, Uri contentUri);

  boolean supportsProvider(Uri uri);

}
