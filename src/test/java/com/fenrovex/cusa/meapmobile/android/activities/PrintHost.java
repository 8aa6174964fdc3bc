/*
 * Supplies the shared setup for print tests: a content provider that serves files from a temporary
 * folder with the MIME types they were stored with, a PdfProcessor shadow that takes page count
 * and page size from the raw PDF text by regular expression, a builder for PDFs those expressions
 * recognize, and steps that drive Home and PrintActivity through the main looper. setUp() has to
 * run before put(), because it creates Docs.dir and registers the provider under two authorities
 * that share its static folder and type map. stored() reads back the print requests the app saved
 * in its database.
 */
package com.fenrovex.cusa.meapmobile.android.activities;

import android.graphics.pdf.RenderParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.LoadParams;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MenuItem;

import androidx.preference.PreferenceManager;

import app.device.DeviceManager;

import com.fenrovex.cusa.meapmobile.android.AppHost;
import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.database.DaoMaster;
import com.fenrovex.cusa.meapmobile.android.database.PrintRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Host steps the print tests share: other apps' documents, the EULA already accepted, screens opened and confirmed. */
public final class PrintHost {
    private PrintHost() {}

    /** What other apps offer: content://AUTHORITY/NAME served from dir, typed as put() said. */
    public static class Docs extends ContentProvider {
        /**
         * Set by each setUp() and read by every provider instance, so both registered authorities
         * serve the same folder.
         */
        static File dir;
        /**
         * Keyed by file name; a name put twice keeps the later type, and nothing here clears the
         * map between tests.
         */
        static final Map<String, String> types = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Returns null for a name that was never put.
         */
        @Override public String getType(Uri uri) { return types.get(uri.getLastPathSegment()); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The authority is ignored and only the last path segment picks the file, so a name
            // put once opens under either authority; the file is always opened read-only whatever
            // mode is asked, and a missing one throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only type lookup and file opening are served: queries return null and the write methods
         * change nothing.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The host's PDF engine (Robolectric ships no pdfium): page count and page size come from the file. */
    @Implements(value = PdfProcessor.class, isInAndroidSdk = false)
    public static class Pdfium {
        /**
         * Static, so it is shared by every instance and kept across tests; it stays -1 until some
         * page is retained.
         */
        public static int lastPage = -1;
        private String pdf;

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            // Read as ISO-8859-1 so that each byte becomes exactly one char, and the binary parts
            // of a file cannot break the string the page and size expressions search.
            pdf = new String(IOUtils.toByteArray(new FileInputStream(input.getFileDescriptor())), "ISO-8859-1");
        }

        @Implementation protected int getNumPages() { return pageCount(pdf); }
        /**
         * Every page reports the size of the first MediaBox in the file; the page index is not
         * used.
         */
        @Implementation protected int getPageWidth(int page) { return mediaBox(pdf, 1); }
        @Implementation protected int getPageHeight(int page) { return mediaBox(pdf, 2); }
        @Implementation protected void retainPage(int page) { lastPage = page; }
        @Implementation protected void releasePage(int page) {}
        @Implementation protected void ensurePdfDestroyed() {}
        /**
         * Rendering draws nothing, so the bitmap keeps whatever it held before.
         */
        @Implementation protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix m, RenderParams p, boolean print) {}
    }

    public static int pageCount(String pdf) {
        // The word boundary after Page keeps a /Type /Pages node from counting; for the output of
        // pdf(3) this finds three matches.
        Matcher m = Pattern.compile("/Type /Page\\b(?!s)").matcher(pdf);
        int pages = 0;
        while (m.find()) pages++;
        return pages;
    }

    static int mediaBox(String pdf, int group) {
        // Groups 1 and 2 are the third and fourth numbers of the first MediaBox, read as width and
        // height and truncated to int, so pdf() pages give 612 and 792; with no match, or with a
        // negative or exponent value the pattern does not accept, the result is 0.
        Matcher m = Pattern.compile("/MediaBox \\[\\S+ \\S+ ([\\d.]+) ([\\d.]+)\\]").matcher(pdf);
        return m.find() ? (int) Double.parseDouble(m.group(group)) : 0;
    }

    /** A PDF whose pages the host's engine finds. */
    public static byte[] pdf(int pages) {
        StringBuilder s = new StringBuilder("%PDF-1.4\n");
        // Each page is its own object numbered from 3, with no page tree or cross-reference table:
        // just enough for pageCount and mediaBox to find it. pdf(0) yields only the header and the
        // end marker.
        for (int i = 0; i < pages; i++) s.append(i + 3).append(" 0 obj << /Type /Page /MediaBox [0 0 612 792] >> endobj\n");
        return s.append("%%EOF\n").toString().getBytes();
    }

    public static Uri put(String authority, String name, String type, byte[] data) throws IOException {
        // An existing file of that name is overwritten.
        Files.write(new File(Docs.dir, name).toPath(), data);
        Docs.types.put(name, type);
        // Only the authorities registered in setUp() resolve, and either of them reaches the same
        // file.
        return Uri.parse("content://" + authority + "/" + name);
    }

    public static Application setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Background work runs on the main looper after what is already queued.
        ShadowPausedAsyncTask.overrideExecutor(r -> new Handler(Looper.getMainLooper()).post(r));
        DeviceManager.instance = null; // a new database each test
        // commit() writes synchronously, so activities built after this already see the EULA
        // accepted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EULA_ACCEPTED", true).commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Public folders lie under external storage, as on a device.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // A new temporary folder per call, so files put by an earlier test are not served.
        Docs.dir = Files.createTempDirectory("docs").toFile();
        Robolectric.buildContentProvider(Docs.class).create("docs.test");
        Robolectric.buildContentProvider(Docs.class).create(MediaStore.AUTHORITY);
        AppHost.bindServices();
        return app;
    }

    /** Home → Print → the source at index; returns what the app started for it. */
    public static Intent pickSource(HomeActivity home, int index) {
        // Opens the chooser dialog; idling the main looper lets it show before its item is
        // clicked.
        home.onClickFeature(home.findViewById(R.id.print_button));
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        // Robolectric hands back and removes the next started intent, or null when the app started
        // nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    public static PrintActivity open(Intent printIntent) {
        // setup() takes the activity through create, start and resume; idling afterwards runs the
        // work it posted while doing so.
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class, printIntent).setup().get();
        ShadowLooper.idleMainLooper();
        return print;
    }

    /** OK: on the preview tab it moves to the options, there it prints. */
    public static void ok(PrintActivity print) {
        // Idling first lets pending work update the menu before its enabled state is read.
        ShadowLooper.idleMainLooper();
        MenuItem ok = print.toolbar.getMenu().findItem(R.id.okay);
        // Failing here keeps a disabled OK from being pressed anyway, which would hide why nothing
        // printed.
        if (!ok.isEnabled()) throw new AssertionError("OK is disabled");
        print.onOptionsItemSelected(ok);
        ShadowLooper.idleMainLooper();
    }

    public static List<PrintRequest> stored() {
        // Opens the database the app writes, by the same name; the list is loaded before the
        // helper is closed.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "meap-mobile-db", null);
        List<PrintRequest> list = new DaoMaster(helper.getReadableDatabase()).newSession().getPrintRequestDao().loadAll();
        helper.close();
        return list;
    }
}
