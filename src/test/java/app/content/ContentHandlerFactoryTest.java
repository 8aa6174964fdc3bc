package app.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenrovex.cusa.meapmobile.android.MediaHost;
import com.fenrovex.cusa.meapmobile.android.activities.PrintHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
        // The same bytes serve every case, and only the URI, its declared type and its name
        // change. Each assertion therefore shows how the type alone is chosen.
        byte[] pdf = PrintHost.pdf(1);
        // Any other content URI, the media store's included, is copied into a typed temp file.
        ContentObject shared = ContentHandlerFactory.create(context, PrintHost.put("docs.test", "doc", "application/pdf", pdf));
        assertEquals("application/pdf", shared.mimeType);
        assertTrue(shared.tempFile.getName().endsWith(".pdf"));
        assertArrayEquals(pdf, IOUtils.toByteArray(shared.stream));
        // The media store declares image/jpeg, yet the object reports image/jpg, so the factory
        // maps the type instead of passing the provider's value through.
        ContentObject photo = ContentHandlerFactory.create(context, PrintHost.put(MediaStore.AUTHORITY, "17", "image/jpeg", pdf));
        assertEquals("image/jpg", photo.mimeType);
        // A zip is refused even though the provider names its type, and so is a document whose
        // type is null.
        assertNull(ContentHandlerFactory.create(context, PrintHost.put("docs.test", "a.zip", "application/zip", pdf)));
        assertNull(ContentHandlerFactory.create(context, PrintHost.put("docs.test", "untyped", null, pdf)));

        // A file path is read in place, typed by its extension.
        File capture = new File(context.getCacheDir(), "capture.JPG");
        Files.write(capture.toPath(), pdf);
        ContentObject file = ContentHandlerFactory.create(context, Uri.fromFile(capture));
        // The upper-case .JPG extension still maps to image/jpg, so the extension match ignores
        // case. No temp file is made, and size equals the file's length.
        assertEquals("image/jpg", file.mimeType);
        assertNull(file.tempFile);
        assertEquals(pdf.length, file.size);
        assertArrayEquals(pdf, IOUtils.toByteArray(file.stream));
        // A file of a type the device can't print, or one with no extension and no known type, gives null.
        File archive = new File(context.getCacheDir(), "notes.zip");
        Files.write(archive.toPath(), pdf);
        assertNull(ContentHandlerFactory.create(context, Uri.fromFile(archive)));
        // These are the same bytes as the JPEG capture, but without an extension, which alone
        // makes this file give null.
        File untyped = new File(context.getCacheDir(), "capture");
        Files.write(untyped.toPath(), pdf);
        assertNull(ContentHandlerFactory.create(context, Uri.fromFile(untyped)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = MediaHost.class)
    public void sendsAGalleryPngAsJpeg() throws Exception {
        MediaHost.install();
        File png = new File(context.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri[] picked = new Uri[1];
        MediaScannerConnection.scanFile(context, new String[]{png.getPath()}, null, (path, uri) -> picked[0] = uri);

        ContentObject photo = ContentHandlerFactory.create(context, picked[0]);
        assertEquals("photo.png", photo.fileName);
        assertEquals("image/jpg", photo.mimeType);
        byte[] jpeg = IOUtils.toByteArray(photo.stream);
        assertEquals(photo.size, jpeg.length);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the stream was re-encoded from the PNG
        // while fileName keeps the .png name.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(jpeg, 2));
    }
}
