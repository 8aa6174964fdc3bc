package app.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenrovex.cusa.meapmobile.android.activities.PrintHost;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The handler the factory picks for a URI decides where the printed bytes and their type come from. */
@RunWith(RobolectricTestRunner.class)
public class ContentHandlerFactoryTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = PrintHost.setUp();
    }

    @Test
    public void picksTheHandlerByUri() throws Exception {
        byte[] pdf = PrintHost.pdf(1);
        // Any content URI, the media store's included, is copied into a typed temp file.
        ContentObject shared = ContentHandlerFactory.create(context, PrintHost.put("docs.test", "doc", "application/pdf", pdf));
        assertEquals("application/pdf", shared.mimeType);
        assertTrue(shared.tempFile.getName().endsWith(".pdf"));
        assertArrayEquals(pdf, IOUtils.toByteArray(shared.stream));
        ContentObject photo = ContentHandlerFactory.create(context, PrintHost.put(MediaStore.AUTHORITY, "17", "image/jpeg", pdf));
        assertEquals("image/jpg", photo.mimeType);
        assertNull(ContentHandlerFactory.create(context, PrintHost.put("docs.test", "a.zip", "application/zip", pdf)));

        // A file path is read in place, typed by its extension.
        File capture = new File(context.getCacheDir(), "capture.JPG");
        Files.write(capture.toPath(), pdf);
        ContentObject file = ContentHandlerFactory.create(context, Uri.fromFile(capture));
        assertEquals("image/jpg", file.mimeType);
        assertNull(file.tempFile);
        assertEquals(pdf.length, file.size);
        assertArrayEquals(pdf, IOUtils.toByteArray(file.stream));
    }
}
