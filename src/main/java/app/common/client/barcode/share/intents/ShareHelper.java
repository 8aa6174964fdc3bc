package app.common.client.barcode.share.intents;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the activity that starts a barcode share (encode) intent, and any further extras that
 * go with that intent.
 */
public class ShareHelper {
    public final Activity activity;
    public final Map<String, String> extras = new HashMap<>();

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Copies the further extras into the given share intent.
     */
    public void addExtras(Intent intent) {
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
    }
}
