/*
 * Checks how the print screen's preview pane shows the content it is opened on and how it reports
 * content it cannot show. Each document is published with PrintHost.put and opened through view,
 * after which the test inspects previewPaneFragment. PDF pages go through the PrintHost.Pdfium
 * shadow, whose lastPage records the page last rendered; text ends in a WebView and JPEG in an
 * ImageView. For unsupported or unreadable content, the alert's positive button must finish the
 * activity.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import static com.fenrovex.cusa.meapmobile.android.activities.PrintHost.open;
import static com.fenrovex.cusa.meapmobile.android.activities.PrintHost.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.activities.PrintActivity;
import com.fenrovex.cusa.meapmobile.android.activities.PrintHost;

import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The print screen's preview of what it was given. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintHost.Pdfium.class)
public class PreviewPaneFragmentTest {
    /**
     * Returned by PrintHost.setUp; the context for intents and expected strings.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = PrintHost.setUp();
    }

    /**
     * Unlike the options helper in JobOptionsFragmentTest, this does not call ok, so the preview
     * and any error dialog are checked straight after opening.
     */
    private PrintActivity view(Uri uri) {
        return open(new Intent(app, PrintActivity.class).setAction(Intent.ACTION_VIEW).setData(uri));
    }

    /**
     * A drag from x 400 to 100 at y 300 as down, move, move, up at times 0, 10, 20 and 30 ms,
     * dispatched on the pane's root view; idling afterwards lets the page change run.
     */
    private static void swipeLeft(PreviewPaneFragment preview) {
        float[] xs = {400, 300, 200, 100};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) preview.rootView.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], xs[i], 300, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsPdfPagesTextAndJpeg() throws Exception {
        PreviewPaneFragment preview = view(put("docs.test", "two.pdf", "application/pdf", PrintHost.pdf(2))).previewPaneFragment;
        assertTrue(preview.previewView instanceof ImageView);
        // Page index 0 was rendered on opening, before any swipe.
        assertEquals(0, PrintHost.Pdfium.lastPage);
        swipeLeft(preview);
        // One left swipe moves rendering to the second of the two pages.
        assertEquals(1, PrintHost.Pdfium.lastPage);
        swipeLeft(preview); // past the last page it stays there
        assertEquals(1, preview.pageIndex);

        preview = view(put("docs.test", "note.txt", "text/plain", "A note".getBytes())).previewPaneFragment;
        // The WebView was loaded with the file's text unchanged.
        assertEquals("A note", shadowOf((WebView) preview.previewView).getLastLoadData().data);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 64 by 48 RGB image encoded in memory gives real JPEG bytes without a fixture
        // file.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
        preview = view(put("docs.test", "photo.jpg", "image/jpeg", jpeg.toByteArray())).previewPaneFragment;
        assertNotNull(((ImageView) preview.previewView).getDrawable());
    }

    @Test
    public void unsupportedOrUnreadableContentShowsItsErrorAndCloses() throws Exception {
        // Published with the zip MIME type, which the test pairs with the unsupported-file
        // message.
        PrintActivity print = view(put("docs.test", "archive.zip", "application/zip", new byte[8]));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unsupported_file_error), shadowOf(dialog).getMessage().toString());
        // Confirming and then idling lets the dismissal finish the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(print.isFinishing());

        // Nothing is published under locked.test; the test expects opening it to show the
        // content-provider security message.
        print = view(Uri.parse("content://locked.test/secret"));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.content_provider_security_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(print.isFinishing());
    }
}
