/*
 * Shows a preview of previewUri inside the fragment's view. onStart launches PreviewLoaderTask
 * when there is no preview view yet, and the task calls openViewer off the UI thread. openViewer
 * picks a MIME type from the content resolver or the file extension, then routes PDF, plain-text
 * and JPEG content to renderPdfPage, PreviewWebViewTask or showImagePreview. Each of these hands
 * its view to the UI thread, and openViewer throws for TIFF, unknown and unreadable content. The
 * task turns these exceptions into the supported, loadFailed and accessAllowed flags, and
 * onPostExecute reports them through PreviewCallbacks, which the activity must implement. For
 * PDFs, onCreateView re-renders the current page, and horizontal flings change pageIndex.
 */
package com.fenrovex.cusa.meapmobile.android.fragments;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.pairing.util.AndroidUtils;
import app.request.callbacks.PreviewPageTask;
import app.request.callbacks.PreviewWebViewTask;

import com.fenrovex.cusa.meapmobile.android.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * A class to display a preview of a given URI.  This class will automatically determine the best way to display the contents of a given URI
 * based off its MIME type.
 */
public class PreviewPaneFragment extends Fragment {

    public ViewGroup rootView;
    /**
     * While non-null, onStart does not reload the preview, and onCreateView re-adds this view to
     * the new root.
     */
    public View previewView;
    public Uri previewUri;
    /**
     * Zero-based page of a PDF preview. renderPdfPage clamps it into the document's page range and
     * writes the clamped value back.
     */
    public int pageIndex = 0;
    /**
     * Minimum horizontal fling distance, in pixels, that turns a PDF page.
     */
    public int swipeThreshold = 50;
    /**
     * Set by openViewer for PDF content. It enables page re-rendering in onCreateView and fling
     * paging.
     */
    public boolean pdfPreview = false;
    /**
     * Cleared when loading throws SecurityException. It then blocks PDF rendering and paging and
     * leads to onAccessDenied.
     */
    public boolean accessAllowed = true;

    public PreviewPaneFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PreviewPaneFragment", "OnCreate called!");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads only when no preview view exists, so a stop and restart with a built preview does
        // not load again.
        if (previewView == null) {
            Log.i("PreviewPaneFragment", "Loading preview for the first time...");
            startLoadingPreview();
        }
    }

    /**
     * Loads the preview in a background thread while a progress dialog is shown, then reports
     * any failure to the activity.
     */
    public class PreviewLoaderTask extends AsyncTask<Uri, Void, Boolean> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute.
         */
        public ProgressDialog progressDialog;
        public boolean supported = true;

        /**
         * Set when openViewer throws UnsupportedEncodingException, which includes unknown MIME
         * types and unknown extensions.
         */
        public boolean loadFailed = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            String title = getResources().getString(R.string.dialog_loading_title);
            String message = getResources().getString(R.string.dialog_loading_preview_message);
            progressDialog = ProgressDialog.show(getActivity(), title, message);
            // Back cancels the dialog and calls finish() on getActivity(). Touches outside the dialog are
            // ignored.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    getActivity().finish();
                }
            });
        }

        @Override
        public Boolean doInBackground(Uri... params) {
            try {
                // The params are not read. The URI comes from the previewUri field.
                if (previewView == null) {
                    Log.e("PreviewLoaderTask", "Get viewer for content");
                    openViewer(PreviewPaneFragment.this);
                } else {
                    Log.e("PreviewLoaderTask", "View is not null");
                }


            } catch (UnsupportedOperationException e) {
                Log.e("PreviewLoaderTask", "Unsupported preview for URI " + previewUri);
                Log.e("PreviewLoaderTask", e.getMessage());
                supported = false;
            } catch (UnsupportedEncodingException e) {
                Log.e("PreviewLoaderTask", "Can't open file: ", e);
                loadFailed = true;
            } catch (SecurityException e) {
                // Only the flag is set, with nothing logged. onPostExecute then calls
                // onAccessDenied.
                accessAllowed = false;
            } catch (Exception e) {
                // Other exceptions are logged but set no flag, so onPostExecute makes no callback.
                Log.e("PreviewPaneFragment", "Couldn't render viewer for URI: ", e);
            }
            // Always returns TRUE. onPostExecute decides from the flags, not from this result.
            return Boolean.TRUE;
        }
        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed only when isResumed() holds. An error while dismissing is logged and
            // does not stop the callbacks below.
            if (isResumed()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.e("PreviewPaneFragment", "Error while dismissing dialog: ", e);
                }

            }

            // Priority is access denied, then load error, then unsupported, so only one callback
            // runs. The cast throws if the activity does not implement PreviewCallbacks.
            if (!accessAllowed) {
                ((PreviewCallbacks)getActivity()).onAccessDenied();
            } else if (loadFailed) {
                ((PreviewCallbacks)getActivity()).onLoadError();
            } else if (!supported) {
                ((PreviewCallbacks)getActivity()).onUnsupported();
            }
        }
    }

    /**
     * Parses the given URI's type, and loads the proper viewer for the given MIME type
     */
    public static void openViewer(PreviewPaneFragment panelFragment) throws UnsupportedEncodingException {
        try {


            try {
                // May run on the background thread. panelFragment.getActivity() must still be
                // non-null when this runs.
                String mimeType = panelFragment.getActivity().getContentResolver().getType(panelFragment.previewUri);

                // When the resolver gives no type, it is guessed from the last path segment via
                // AndroidUtils.getFileExtension. With no result, a URI containing "content" is treated as a permission
                // failure and anything else as an unknown type.
                if (mimeType == null) {
                    String ext = AndroidUtils.getFileExtension(panelFragment.previewUri.getLastPathSegment());
                    if (ext != null) {
                        mimeType = panelFragment.mimeTypeForExtension(ext);
                    } else {
                        if (panelFragment.previewUri.toString().contains("content")) {
                            throw new SecurityException("Unable to get permission for this file");
                        }
                        else {
                            throw new UnsupportedEncodingException("Unable to determine possible MIME type.");
                        }
                    }
                }

                // The checks run in order. "application/pdf" goes to the PDF renderer.
                // "image/tiff" goes to onUnsupported through UnsupportedOperationException.
                // "image/jpg" from the extension table matches "/jpg". "image/png" matches no
                // branch and ends as a load error.
                if (mimeType.toLowerCase().contains("/pdf") || mimeType.equals("application/pdf")) {
                    panelFragment.pdfPreview = true;
                    panelFragment.renderPdfPage();
                } else if (mimeType.toLowerCase().contains("/tif") || mimeType.equals("image/tiff")) {
                    throw new UnsupportedOperationException("TIFF Preview not supported at this time.");
                } else if (mimeType.toLowerCase().contains("text/plain") || mimeType.equalsIgnoreCase("text/plain")) {
                    panelFragment.getActivity().runOnUiThread(new PreviewWebViewTask(panelFragment));
                } else if (mimeType.toLowerCase().contains("/jpg") || mimeType.toLowerCase().contains("/jpeg")) {
                    panelFragment.showImagePreview();
                } else {
                    Log.e("PreviewPaneFragment", "Opened unsupported mime type: " + mimeType);
                    throw new UnsupportedEncodingException("MIME Type " + mimeType + " is not supported.");
                }
            } catch (UnsupportedOperationException e) {
                throw e;
            } catch (UnsupportedEncodingException e) {
                throw e;
            } catch (SecurityException e) {
                throw e;
            }
            catch (Exception e) {
                Log.e("DefaultContentHandler", "Couldn't get Viewer for content: " + panelFragment.previewUri, e);
                Log.e("ContentHandlerFactory", "No MIME type defined or file extension for URI " + panelFragment.previewUri);

                TextView textView = new TextView(panelFragment.getActivity());
                textView.setText("Preview not available for: " + panelFragment.previewUri);

                panelFragment.getActivity().runOnUiThread(new PreviewPageTask(panelFragment, textView));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

    }

    /**
     * Gets a MIME type for a given file extension.
     */
    public final String mimeTypeForExtension(String fileExtension) throws Throwable {
        try {

            String mime = null;

            // Matching ignores case, so "PDF" and "pdf" both map to application/pdf. An extension
            // such as "doc" throws UnsupportedEncodingException, which becomes onLoadError.
            if (fileExtension.equalsIgnoreCase("pdf")) {
                mime = "application/pdf";
            } else if (fileExtension.equalsIgnoreCase("jpg")) {
                mime = "image/jpg";
            } else if (fileExtension.equalsIgnoreCase("txt")) {
                mime = "text/plain";
            } else if (fileExtension.equalsIgnoreCase("tif") || fileExtension.equalsIgnoreCase("tiff")) {
                mime = "image/tiff";
            } else if (fileExtension.equalsIgnoreCase("png")) {
                mime = "image/png";
            } else {
                throw new UnsupportedEncodingException("Unable to determine possible MIME type.");
            }

            return mime;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * A utility method to a load an image in space efficient way.
     */
    public final void showImagePreview() throws Throwable {
        try {
            int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;

            ImageView imageView = new ImageView(getActivity());

            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // First pass: with inJustDecodeBounds set, decodeStream fills outWidth and outHeight
            // without allocating pixels. That stream is used up, so a second stream is opened for
            // the real decode.
            o.inJustDecodeBounds = true;

            InputStream boundsStream = getActivity().getContentResolver().openInputStream(previewUri);
            BitmapFactory.decodeStream(boundsStream, null, o);
            boundsStream.close();

            //Find the sample size that scales the image down to the screen size
            int imageHeight = o.outHeight, imageWidth = o.outWidth;

            // BitmapFactory leaves -1 in the out sizes when it cannot read the bounds. That case
            // throws, and openViewer's catch-all shows the text placeholder.
            if (imageHeight != -1 && imageWidth != -1) {
                // Both divisions are on ints before conversion to double. For example, 4000/1920
                // gives 2 and 3000/1080 gives 2, so ratio is 2.0 and scale is 2. An image smaller
                // than the screen gives scale 0, which BitmapFactory treats as 1.
                double heightRatio = imageHeight / screenHeight;
                double widthRatio = imageWidth / screenWidth;
                double ratio = Math.max(heightRatio, widthRatio);
                int scale = (int) Math.ceil(ratio);

                Log.i("ContentHandlerFactory", "Screen height: " + screenHeight + ", Screen Width: " + screenWidth);
                Log.i("ContentHandlerFactory", "Image height: " + imageHeight + ", Image Width: " + imageWidth);
                Log.i("ContentHandlerFactory", "Resulting scale: " + scale);

                o.inJustDecodeBounds = false;
                o.inPurgeable = true;
                o.inInputShareable = true;
                // inSampleSize N decodes about every Nth pixel in each dimension, so scale 2 gives
                // a quarter of the pixels.
                o.inSampleSize = scale;

                InputStream imageStream = getActivity().getContentResolver().openInputStream(previewUri);
                Bitmap b = BitmapFactory.decodeStream(imageStream, null, o);
                imageStream.close();
                imageView.setImageBitmap(b);
                // The ImageView is built here, and PreviewPageTask is run on the UI thread with
                // it.
                getActivity().runOnUiThread(new PreviewPageTask(this, imageView));
            } else {
                Log.e("ContentHandlerFactory", "Error decoding bitmap, giving up...");
                throw new Exception("Error decoding bitmap.");
            }

        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }

    }

    /**
     * The unchecked cast to T is erased at runtime, so the original throwable is thrown as is
     * while the compiler treats it as unchecked. The RuntimeException return type lets callers
     * write "throw sneakyThrow(t)" so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {throw (T)t; }

    /**
     * A utility method that renders a specific page from a PDF.  Ideally this method should only be called if a page changes, or
     * if the preview has just been loaded.
     */
    @TargetApi(21)
    public final void renderPdfPage() {

        try {
            ImageView pdfPage = new ImageView(getActivity());

            // Opens the content read-only for PdfRenderer. Called from the background task, from
            // onCreateView and from fling handling.
            ParcelFileDescriptor fileDescriptor = getActivity().getContentResolver().openFileDescriptor(previewUri, "r");

            PdfRenderer renderer = new PdfRenderer(fileDescriptor);

            // Clamping keeps paging inside the document. For example, -1 becomes 0, and with 5
            // pages an index of 5 becomes 4. Writing the value back means extra swipes past either
            // end stay on the first or last page.
            if (pageIndex < 0) {
                pageIndex = 0;
            } else if (pageIndex >= renderer.getPageCount()) {
                pageIndex = renderer.getPageCount()-1;
            }

            PdfRenderer.Page pdfPageRenderer = renderer.openPage(pageIndex);

            int width = getActivity().getResources().getDisplayMetrics().widthPixels;
            // Scales the page to the screen width and keeps its aspect ratio. For example, a
            // 612x792 page at width 1080 gives 792*1080/612 = 1397 in integer arithmetic.
            int height =  (pdfPageRenderer.getHeight() * width / pdfPageRenderer.getWidth());

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

            Canvas canvas = new Canvas(bitmap);
            // PdfRenderer draws over the existing bitmap contents, so the white fill gives the
            // page an opaque white background.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);

            pdfPageRenderer.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            pdfPage.setImageBitmap(bitmap);
            pdfPage.invalidate();

            getActivity().runOnUiThread(new PreviewPageTask(this, pdfPage));

            // The page is closed before its renderer and the renderer before the descriptor. These
            // closes run only when rendering threw nothing.
            pdfPageRenderer.close();
            renderer.close();
            fileDescriptor.close();

        } catch (FileNotFoundException fne) {
            Log.e("PreviewPaneFragment", "Unable to find selected file: ", fne);
            fne.printStackTrace();
        } catch (IOException e) {
            Log.e("PreviewPaneFragment", "Unable to find selected file: ", e);
            e.printStackTrace();
        }

    }

    /**
     * Starts loading the preview of the set URI in a background task.
     */
    public void startLoadingPreview() {
        Log.i("PreviewPaneFragment", "Attempting to load preview...");
        // Without a URI, nothing loads and only a log line is written. setPreviewUri must be
        // called before onStart for the automatic load.
        if (previewUri != null) {
            PreviewLoaderTask task = new PreviewLoaderTask();
            task.execute(this.previewUri);
        } else {
            Log.e("PreviewPaneFragment", "No preview URI was set...");
        }

    }


    /**
     * Sets the URI to preview.
     */
    public synchronized void setPreviewUri(Uri newUri) {
        // Only stores the URI. Loading happens later in onStart or startLoadingPreview.
        Log.i("PreviewPaneFragment", "Set preview URI to " + newUri);
        previewUri = newUri;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_preview_pane, container, false);

        if (previewView != null) {
            Log.i("PreviewPaneFragment", "Preview already created, adding to view...");
            // Re-attaches the preview built for an earlier view. onDestroyView detached it from
            // its old parent, since a view can have only one parent.
            rootView.addView(previewView);
        }

        Log.i("PreviewPaneFragment", "View created...");


        // Re-renders the current page into the new view hierarchy after the view is recreated.
        if (pdfPreview && accessAllowed) {
            renderPdfPage();
        }


        final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (pdfPreview && accessAllowed) {
                    // Swipe right action
                    if (e2.getX() - e1.getX() >= swipeThreshold) {
                        pageIndex--;
                        renderPdfPage();

                        // Swipe left action
                    } else if (e2.getX() - e1.getX() <= -swipeThreshold) {
                        pageIndex++;
                        renderPdfPage();

                    }
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return detector.onTouchEvent(motionEvent);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the preview from its parent lets onCreateView add it to the next root view.
        if (previewView != null) {
            if (previewView.getParent() != null) {
                Log.i("PreviewPaneFragment", "Removing preview....");
                ((ViewGroup) previewView.getParent()).removeView(previewView);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("PreviewPaneFragment", "PreviewPaneFragment was destroyed!");
    }

    /**
     * Implemented by the hosting activity. onPostExecute casts getActivity() to this type to
     * report access, load or type failures.
     */
    public interface PreviewCallbacks {
        public void onLoadError();
        public void onAccessDenied();
        public void onUnsupported();
    }
}
