package com.fenrovex.cusa.meapmobile.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's media scanner and image store under Robolectric (which calls no scanner back): a
 * scanned file becomes content://media/external/images/media/N, which the store answers with its
 * path, name, size and type, opens and deletes. Use with @Config(shadows = MediaHost.class).
 */
@Implements(MediaScannerConnection.class)
public class MediaHost {
    static final List<String> paths = new ArrayList<>();
    /** True: the scanner can't scan the files and calls back with a null URI, as Android does. */
    public static boolean fails;

    /** Empties the store and registers it under the "media" authority. */
    public static void install() {
        paths.clear();
        fails = false;
        Robolectric.setupContentProvider(Store.class, "media");
    }

    @Implementation
    protected static void scanFile(Context context, String[] files, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
        for (String f : files) {
            if (fails) {
                callback.onScanCompleted(f, null);
                continue;
            }
            paths.add(f);
            callback.onScanCompleted(f, Uri.parse("content://media/external/images/media/" + paths.size()));
        }
    }

    public static class Store extends ContentProvider {
        static File file(Uri uri) {
            return new File(paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1));
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File f = file(uri);
            MatrixCursor c = new MatrixCursor(new String[]{"_data", "_display_name", "_size", "mime_type"});
            if (f.exists()) c.addRow(new Object[]{f.getPath(), f.getName(), f.length(), getType(uri)});
            return c;
        }

        @Override public String getType(Uri uri) { return file(uri).getName().endsWith(".png") ? "image/png" : "image/jpeg"; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public int delete(Uri uri, String selection, String[] args) { return file(uri).delete() ? 1 : 0; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
