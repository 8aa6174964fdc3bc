/*
 * Covers browsing and printing a web page with native graphics, so recorded Pictures and the PDFs
 * drawn from them hold actual content. HostWebView plays the host browser's part: loads go into
 * history and finish at once through the page's WebViewClient, and capturePicture() hands back the
 * Picture the test set. setUp() marks the EULA and first run done, starts a new process, runs
 * AsyncTask work inline and records a 900 by 3000 page; openSharedUrl() reaches the browser
 * through PrintActivity's question, and select() presses toolbar items. Tests that set SDK_INT to
 * 29 see the storage permission request, and tearDown() puts the level back.
 */
package com.fenrovex.cusa.meapmobile.android.activities;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Build;
import android.os.Environment;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.fenrovex.cusa.meapmobile.android.AppHost;
import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.fragments.PreviewPaneFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Printing a web page, run from Home -> Print -> Web or from shared text that is a URL. The host's
 * part (loading and drawing the page, rendering the PDF for the preview) is played by the shadows
 * below; the app's own code does the rest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {WebBrowserActivityTest.HostWebView.class, PrintHost.Pdfium.class})
public class WebBrowserActivityTest {

    /**
     * Host step: a page that loads (or is gone back or forward to) is in the history, has finished
     * and reports its progress as done; capturePicture() hands back its drawing.
     */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        /**
         * Static and shared by every shadow instance; each test sets it before the page is
         * captured.
         */
        static Picture page;
        @RealObject private WebView real;

        /**
         * super.loadUrl keeps the last loaded URL; pushing it into history is what makes back and
         * forward work, and the page is reported finished straight away.
         */
        @Implementation @Override protected void loadUrl(String url) { super.loadUrl(url); pushEntryToHistory(url); finished(); }
        @Implementation @Override protected void goBack() { super.goBack(); finished(); }
        @Implementation @Override protected void goForward() { super.goForward(); finished(); }
        /**
         * Before any URL the page reports no progress; afterwards it is always complete.
         */
        @Implementation protected int getProgress() { return getUrl() == null ? 0 : 100; }
        @Implementation protected Picture capturePicture() { return page; }

        private void finished() {
            // Calls the activity's client synchronously, so a WebViewClient must be set before the
            // first load or navigation.
            getWebViewClient().onPageFinished(real, getUrl());
        }
    }

    // Content URIs the app hands out for saved PDFs are this prefix followed by the file name.
    private static final String PROVIDER = "content://com.fenrovex.cusa.meapmobile.android.provider/downloads/";
    private final Application app = RuntimeEnvironment.getApplication();
    private File downloads;

    @Before
    public void setUp() {
        // A second start: the EULA and intro were answered on the first.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("EULA_ACCEPTED", true).putBoolean("APPLICATION_FIRST_RUN", false).commit();
        AppHost.newProcess();
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // AsyncTask work runs at once on the calling thread, so a capture finishes inside the menu
        // call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A page 900 pixels wide and 3000 high: drawn unscaled, three strips of 1281 pixels.
        HostWebView.page = new Picture();
        Canvas canvas = HostWebView.page.beginRecording(900, 3000);
        // The fill gives the Picture something to draw; its size is what the tests depend on.
        canvas.drawColor(Color.YELLOW);
        HostWebView.page.endRecording();
    }

    @After
    public void tearDown() {
        // SDK_INT is a static field some tests set to 29; restoring it keeps that value from
        // reaching later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
    }

    private static void enterAddress(String text) {
        // The address dialog's custom view is the text field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the load the positive button triggers.
        ShadowLooper.idleMainLooper();
    }

    private static boolean select(WebBrowserActivity web, int id) {
        // Idling first lets the menu reflect finished work before its enabled state is checked.
        ShadowLooper.idleMainLooper();
        MenuItem item = web.toolbar.getMenu().findItem(id);
        assertTrue(item.isEnabled());
        // Returns whether the activity handled the item.
        return web.onOptionsItemSelected(item);
    }

    /** Opens the browser as shared text that is a URL does: PrintActivity asks, Yes opens it. */
    private WebBrowserActivity openSharedUrl(String url) {
        AppHost.bindServices();
        // Shared plain text holding a URL, as another app sends it.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        PrintActivity print = Robolectric.buildActivity(PrintActivity.class, share).setup().get();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Yes on PrintActivity's question opens the browser.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(print).getNextStartedActivity();
        // PrintActivity finishes after handing the URL on.
        assertTrue(print.isFinishing());
        WebBrowserActivity web = Robolectric.buildActivity(WebBrowserActivity.class, open).setup().get();
        // The browser loads the URL as it starts.
        assertEquals(url, shadowOf(web.webView).getLastLoadedUrl());
        return web;
    }

    /** The permission request the code makes (on an API 29 host), answered as the user does. */
    private static void answerPermission(WebBrowserActivity web, int requestCode, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(web).getLastRequestedPermission();
        // The print path asks with code 1 and the PDF path with code 2, as the tests pass them.
        assertEquals(requestCode, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granted before the result is delivered so a later permission check by the activity also
        // sees it.
        if (grant) shadowOf(web.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        web.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(web).getNextStartedActivity(); // the system's permission dialog
        ShadowLooper.idleMainLooper();
    }

    private File onlyPdf(int pages) throws IOException {
        // Only .pdf files count; there must be exactly one, with the expected page count.
        File[] pdfs = downloads.listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        assertEquals(pages, PrintHost.pageCount(FileUtils.readFileToString(pdfs[0], ISO_8859_1)));
        return pdfs[0];
    }

    @Test
    public void browsesFromHomePrintWeb() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onClickFeature(home.findViewById(R.id.print_button));
        ShadowLooper.idleMainLooper();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The web source's index comes from the app's resources.
        shadowOf(chooser).clickOnItem(home.getResources().getInteger(R.integer.print_source_web_index));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), open.getComponent().getClassName());

        WebBrowserActivity web = Robolectric.buildActivity(WebBrowserActivity.class, open).setup().get();
        ShadowWebView page = shadowOf(web.webView);
        enterAddress(" example.com/News ");
        assertEquals("https://example.com/News", page.getLastLoadedUrl());

        select(web, R.id.navigation_menu);
        // A blank address leaves the page where it was.
        enterAddress("   ");
        assertEquals("https://example.com/News", web.webView.getUrl());
        select(web, R.id.navigation_menu);
        // An address with a scheme is loaded as typed.
        enterAddress("http://example.org/");
        assertEquals("http://example.org/", web.webView.getUrl());

        // Back and forward move through the history HostWebView recorded.
        select(web, R.id.navigation_back_menu);
        assertEquals("https://example.com/News", web.webView.getUrl());
        select(web, R.id.navigation_forward_menu);
        assertEquals("http://example.org/", web.webView.getUrl());
        select(web, R.id.navigation_refresh_menu);
        // Refresh reloads the current page once.
        assertEquals(1, page.getReloadInvocations());

        // A title the page reports becomes the toolbar title.
        page.getWebChromeClient().onReceivedTitle(web.webView, "Example Domain");
        assertEquals("Example Domain", web.toolbar.getTitle().toString());
    }

    @Test
    public void printsPageThroughPrintActivity() throws Exception {
        // At API 29 the app asks for WRITE_EXTERNAL_STORAGE before writing to Downloads.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        WebBrowserActivity web = openSharedUrl("https://example.com/news");

        assertTrue(select(web, R.id.print_menu));
        // Print asks with request code 1.
        answerPermission(web, 1, true);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(web.getString(R.string.preparing_document_title), shadowOf(progress).getTitle().toString());
        // The progress dialog reached 100 and has been dismissed by the time the permission answer
        // returns.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());

        // 3000 pixels at 1281 per page gives three pages.
        File pdf = onlyPdf(3);
        // The file name starts with the page's host and a dash.
        assertTrue(pdf.getName().startsWith("example.com-"));
        Intent printIntent = shadowOf(web).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), printIntent.getComponent().getClassName());
        // PrintActivity receives the PDF through the app's provider URI, not a file path.
        assertEquals(PROVIDER + pdf.getName(), printIntent.getDataString());

        PrintActivity print = Robolectric.buildActivity(PrintActivity.class, printIntent).setup().get();
        ShadowLooper.idleMainLooper();
        PreviewPaneFragment preview = print.previewPaneFragment;
        // The preview shows the PDF as rendered page images.
        assertTrue(preview.pdfPreview);
        assertTrue(preview.previewView instanceof ImageView);
        // Swiping past the end stays on the last of the three pages.
        preview.pageIndex = 5;
        preview.renderPdfPage();
        // Clamped to index 2, the last of three pages.
        assertEquals(2, preview.pageIndex);
    }

    /** A page wider than the paper is drawn shrunk; its pages are cut from the height it is drawn at. */
    @Test
    public void cutsAWidePageAtItsDrawnHeight() throws Exception {
        // 1980 pixels wide and 3000 high: drawn at half size, 1500 high, two strips of 1281 pixels.
        HostWebView.page = new Picture();
        HostWebView.page.beginRecording(1980, 3000).drawColor(Color.YELLOW);
        HostWebView.page.endRecording();
        WebBrowserActivity web = openSharedUrl("https://example.com/wide");
        // At the default API level no permission is requested, so the PDF is written straight
        // away.
        select(web, R.id.pdf_menu);
        // 1500 drawn pixels at 1281 per page give two pages.
        onlyPdf(2);
    }

    /** Cancelling the PDF's progress dialog stops the capture; the screen follows later configuration changes again. */
    @Test
    public void cancelledCaptureLeavesTheScreenFree() throws Exception {
        WebBrowserActivity web = openSharedUrl("https://example.com/news");
        List<Runnable> background = new ArrayList<>();
        // Background work is held back so the dialog can be cancelled before the capture runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        select(web, R.id.pdf_menu);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).cancel();
        ShadowLooper.idleMainLooper();
        // Running the held work after the cancel shows that it no longer goes on to open anything.
        background.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(web).getNextStartedActivity());
        LinearLayout container = web.webViewContainer;
        web.onConfigurationChanged(web.getResources().getConfiguration());
        // A configuration change rebuilds the container, so the screen reacts to changes again.
        assertNotSame(container, web.webViewContainer);
    }

    @Test
    public void savesPageAsPdfOnceStorageIsGranted() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        WebBrowserActivity web = openSharedUrl("https://example.com/news");

        select(web, R.id.pdf_menu);
        // Denying the PDF request (code 2) shows a toast and writes nothing.
        answerPermission(web, 2, false);
        assertEquals(web.getString(R.string.permissionDenied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(web).getNextStartedActivity());
        // Downloads may not exist yet, so null counts as empty.
        assertTrue(downloads.listFiles() == null || downloads.listFiles().length == 0);

        select(web, R.id.pdf_menu);
        // Trying again and granting writes one three-page PDF and opens it.
        answerPermission(web, 2, true);
        File pdf = onlyPdf(3);
        Intent view = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer is asked for a PDF by type.
        assertEquals("application/pdf", view.getType());
        // The viewer is another app, which Android lets read the non-exported provider only by this grant.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(PROVIDER + pdf.getName(), view.getDataString());
    }
}
