/*
 * Opens media-store image Uris by querying the image's path, display name and size, then streaming
 * the image itself from the content resolver. A reported JPEG or missing type is normalised to
 * "image/jpg". A PNG is decoded and re-encoded as JPEG in memory, so the stream and size describe
 * the converted bytes rather than the stored file. canHandle accepts only Uris containing one of
 * three fixed provider prefixes. Any exception along the way is logged and turned into null.
 */
package app.content.handler;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import app.content.ContentHandler;
import app.content.ContentObject;

import com.fenrovex.cusa.meapmobile.android.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class GalleryContentHandler implements ContentHandler {
    /**
     * Order matters: open looks up the path, name and size columns through indexes 0 to 2.
     */
    public final String[] projection = new String[]{
            MediaStore.Images.Media.DATA,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.MIME_TYPE,
    };

    @Override
    public ContentObject open(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        try {
            int pathColumn = cursor.getColumnIndex(projection[0]);
            int nameColumn = cursor.getColumnIndex(projection[1]);
            int sizeColumn = cursor.getColumnIndex(projection[2]);

            cursor.moveToFirst();

            String path = cursor.getString(pathColumn);
            String name = cursor.getString(nameColumn);
            long size;

            Log.i("LocalGalleryPrinter", "Content Name: " + name);
            Log.i("LocalGalleryPrinter", "Path Name: " + path);

            ContentObject content = new ContentObject();

            // No file is set when the provider reports no path, so content.file may be null while
            // the stream still works.
            if(path != null){
                content.file = new File(path);
            }

            content.fileName = name;

            String type = context.getContentResolver().getType(uri);
            // Null, empty and "image/jpeg" all become "image/jpg". Other types pass through
            // unchanged, except "png" below, which is sent as the JPEG it is converted to.
            if (type == null || type.length() < 1 || type.equalsIgnoreCase("image/jpeg"))
            {
                type = "image/jpg";
            }
            content.mimeType = type;

            // fileExt lower-cases, so "a.PNG" takes this path too. The image is re-encoded as JPEG
            // at quality 100 in memory.
            if(StringUtils.fileExt(name).equals("png")){
                content.mimeType = "image/jpg";
                Bitmap bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG,100,byteArrayOutputStream);
                bitmap.recycle();
                content.stream =  new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                // Size here is the length of the re-encoded JPEG bytes, not the PNG's stored size.
                size = byteArrayOutputStream.toByteArray().length;
            }
            else {
                content.stream = context.getContentResolver().openInputStream(uri);
                size = cursor.getLong(sizeColumn);
            }

            // content.size stays 0 when the cursor has no size column, even on the PNG path where
            // size was already computed.
            if(sizeColumn > -1){
                content.size = size;
            }

            return content;
        } catch (Exception ex) {
            Log.e("LocalGalleryContentHandler", "Cannot get content object: ", ex);
            return null;
        }
    }

    /**
     * We are only capable of handling certain URIs.
     *
     * @param uri The {@link Uri} to process
     * @return {@code true} if we can handle it, {@code false} otherwise
     */
    public boolean canHandle(Uri uri) {
        if (uri == null) {
            return false;
        }
        // Plain substring tests, so a prefix found anywhere in the string counts; null is rejected
        // first.
        return (uri.toString().contains("content://media/external/images/media/")
                || uri.toString().contains("content://media/internal/images/media/")
                || uri.toString().contains("content://com.google.android.gallery3d.provider/picasa/"));
    }
}
