/*
 * Hosts one WebView inside a toolbar activity, lets the user navigate it, and turns the loaded
 * page into a multi-page PDF in the downloads directory. Menu actions and the back key drive
 * navigation. The print and PDF actions first check write-storage permission and either capture at
 * once or wait for onRequestPermissionsResult with request code 1 or 2. A capture takes a
 * whole-document Picture on the UI thread; a PdfCaptureTask then slices it into page-height JPEG
 * strips, puts each on its own PDF page, and on success launches a print or PDF-view intent. The
 * shared busy flag stops onConfigurationChanged from rebuilding the layout during a capture, and
 * the current URL is saved across recreation and reloaded in onCreate.
 */
package com.fenrovex.cusa.meapmobile.android.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.eula.ToolbarActivity;
import app.pairing.util.AndroidUtils;

import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.Letter;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import com.fenrovex.cusa.meapmobile.android.R;
import com.fenrovex.cusa.meapmobile.android.util.PermissionsUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A basic web browser. The user can browse the Web and turn the current page
 * into a PDF, which is then either handed to the print intent or opened in a
 * PDF viewer.
 */
public class WebBrowserActivity extends ToolbarActivity
{
    /**
     * Created once in setupWebView and reused afterwards; a layout rebuild moves this same
     * instance into the new container, so the loaded page and its history survive.
     */
    public WebView webView;
    public ProgressBar progressBar;
    public LinearLayout webViewContainer;
    public FirebaseAnalytics analytics;
    /**
     * Set in the task's onPreExecute, cleared in onPostExecute or onCancelled, and read only by
     * onConfigurationChanged.
     */
    public boolean busy = false;


    /**
     * Each handled item returns true to consume the selection; any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case R.id.navigation_menu:
                promptForUrl();
                return true;

            case R.id.navigation_back_menu:
                if ((webView != null) && (webView.canGoBack()))
                    webView.goBack();
                return true;

            case R.id.navigation_forward_menu:
                if ((webView != null) && (webView.canGoForward()))
                    webView.goForward();
                return true;

            case R.id.navigation_refresh_menu:
                webView.reload();
                return true;

            // Request codes 1 here and 2 for the PDF action let onRequestPermissionsResult resume
            // the same action once the user answers the permission prompt.
            case R.id.print_menu:
                logEvent("Preview_Print_Website",
                         "Preview Website Before Print", "Preview");
                if (!PermissionsUtil.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, this))
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                else
                    generatePdf(true);
                return true;

            case R.id.pdf_menu:
                logEvent("Save_Website_PDF",
                         "Save Website PDF", "PDF Save");
                if (!PermissionsUtil.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, this))
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                else
                    generatePdf(false);
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_web_kit;
    }

    /**
     * Builds and configures the WebView only on the first call. Later calls come after
     * setContentView and only re-find the progress bar and container in the new layout, then
     * re-attach the existing view. Both clients keep the progress bar in step with loading and
     * call invalidateOptionsMenu, so onCreateOptionsMenu re-evaluates which actions are enabled.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void setupWebView()
    {
        progressBar = findViewById(R.id.webProgress);
        webViewContainer = findViewById(R.id.webViewContainer);
        if (webView == null)
        {
            // Without this only the visible part of the page is drawn into capturePicture().
            WebView.enableSlowWholeDocumentDraw();
            webView = new WebView(this);
            webView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.getSettings().setJavaScriptEnabled(true);
            // A wide viewport together with overview mode lays pages out at their full width and
            // zooms out to fit the screen.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    progressBar.setVisibility(View.INVISIBLE);
                    invalidateOptionsMenu();

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    progressBar.setVisibility(View.VISIBLE);
                    invalidateOptionsMenu();
                }
            });
            webView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public void onProgressChanged(WebView webView, int progress)
                {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);

                    // Reaching 100 hides the bar here; onPageFinished also hides it.
                    if (progress == 100)
                    {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    invalidateOptionsMenu();
                }

                @Override
                public void onReceivedTitle(WebView view, String title)
                {
                    setTitle(title);
                }
            });
        }
        // The container may be new after a layout rebuild, so the view is attached on every call.
        // onConfigurationChanged detaches it from the old container first, because a view can have
        // only one parent.
        webViewContainer.addView(webView);
        // Shows the current page's title right after a rebuild, without waiting for a new load to
        // report one.
        String title = webView.getTitle();
        if (StringUtils.isNotEmpty(title))
            setTitle(title);
    }

    /**
     * Blank or whitespace-only input is ignored and nothing loads. A browse event is logged only
     * after a URL is actually passed to loadUrl.
     */
    public void promptForUrl()
    {
        AndroidUtils.showInputDialog(R.string.enter_address_title, R.string.enter_address_body, this, null, null,
                        new AndroidUtils.InputCallback()
                        {
                            @Override
                            public void onTextEntered(String rawUrl)
                            {
                                String friendlyUrl = rawUrl.trim();
                                if (StringUtils.isEmpty(friendlyUrl))
                                    return;
                                if (!StringUtils.startsWithIgnoreCase(friendlyUrl, "http://"))
                                {
                                    if (!StringUtils.startsWithIgnoreCase(friendlyUrl, "https://"))
                                        friendlyUrl = "https://" + friendlyUrl;
                                }
                                webView.loadUrl(friendlyUrl);
                                logBrowseEvent();
                            }
                        });
    }

    /**
     * capturePicture runs here because WebView calls belong on the UI thread; the background task
     * receives only the finished Picture.
     */
    public final void generatePdf(boolean launchPrintActivity)
    {
        Picture p = webView.capturePicture();
        new PdfCaptureTask(launchPrintActivity).execute(p);
    }

    public final void logBrowseEvent()
    {
        logEvent("Browse_Web", "Browse Web",
                 "Load Website");
    }

    /**
     * Spaces in the event name become underscores, so "Save Website" would be logged as
     * "Save_Website". The activity and action strings go in unchanged as event parameters.
     */
    public final void logEvent(String eventName, String activity, String action)
    {
        Bundle bundle = new Bundle();
        bundle.putString("activity", activity);
        bundle.putString("action", action);
        analytics.logEvent(eventName.replaceAll(" ", "_"), bundle);
    }

    /**
     * Runs one capture. onPreExecute, on the UI thread, records the URL and shows a cancellable
     * dialog; doInBackground writes the PDF; onProgressUpdate moves the dialog's bar;
     * onPostExecute or onCancelled clears busy. Only the first Picture passed to execute is used.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public class PdfCaptureTask extends AsyncTask<Picture, Integer, Boolean>
    {
        public ProgressDialog progressDialog;
        public String pageUrl;
        /**
         * Set in doInBackground before any progress is published, so onProgressUpdate never
         * divides by its initial zero.
         */
        public int pageCount;
        /**
         * Assigned only after pdf.close succeeds. onPostExecute reads it only when the result is
         * true.
         */
        public File pdfFile;
        /**
         * The constructor always overwrites this default.
         */
        public boolean launchPrintActivity = true;

        public PdfCaptureTask(boolean launchPrintActivity)
        {
            super();
            this.launchPrintActivity = launchPrintActivity;
        }

        @Override
        public Boolean doInBackground(Picture... uiPictures)
        {
            // The size of each page image in pixels.
            double paperWidth = 990.0;
            // The strip size pairs with scaleBy(0.55) below: each 990 × 1281 strip becomes 544.5 ×
            // 704.55 on the page, placed 30 units in from the corner.
            double paperHeight = 1281.0;
            File tempDir = null;

            FileOutputStream os = null;
            String pdfFileName = null;

            try
            {
                // Wrapped only to read the picture's intrinsic size and to draw it. Example: a
                // 1980 × 4000 picture scales by 990 / 1980 = 0.5, so drawnHeight is 2000 and
                // pageCount is ceil(2000 / 1281) = 2. A narrower picture keeps the factor at 1.0
                // and is not enlarged.
                PictureDrawable uiPicture = new PictureDrawable(uiPictures[0]);
                // The height the picture is drawn at: wider pictures are shrunk to the paper width.
                double drawnHeight = uiPicture.getIntrinsicHeight() * Math.min(1.0, paperWidth / uiPicture.getIntrinsicWidth());

                // Create the PDF object.
                String fileName = (this.pageUrl != null) ? AndroidUtils.buildFileName(this.pageUrl, "pdf")
                            : AndroidUtils.buildFileName(null, "pdf");
                // pdfFileName is recorded before the stream opens, so the catch and finally blocks
                // can delete a partly written file.
                String outputFileName = AndroidUtils.getDownloadsDirectory(WebBrowserActivity.this).getPath()
                        + "/" + fileName;
                pdfFileName = outputFileName;
                os = new FileOutputStream(outputFileName);
                PDF pdf = new PDF(os);

                // We'll create a temporary directory to store these pages.
                tempDir = new File(AndroidUtils.getCacheDirectory(WebBrowserActivity.this), "/webkit-pictures-" + System.currentTimeMillis());
                // The timestamp gives each run its own directory. mkdirs returning false,
                // including when the directory already exists, aborts the capture through the
                // catch block.
                if (!tempDir.mkdirs())
                    throw new Exception("Could not create temporary directory " + tempDir.getPath());

                // Now we'll break up the image into pages.
                if (drawnHeight > paperHeight) pageCount = (int) Math.ceil(drawnHeight / paperHeight);
                else pageCount = 1;
                // The loop runs once per paperHeight strip of the picture's drawn height, so it
                // makes as many pages as pageCount predicts. A 3000-pixel-high picture drawn unscaled
                // gives ceil(3000 / 1281) = 3 pages, at y = 0, 1281 and 2562. It stops early once
                // the task is cancelled.
                for (int y = 0, currentPage = 0; !isCancelled() && (y < drawnHeight); y += paperHeight)
                {
                    // Each page gets a fresh white bitmap, so any area the picture does not cover,
                    // such as below the end of the last strip, comes out white in the JPEG.
                    Bitmap bitmap = Bitmap.createBitmap((int) paperWidth, (int) paperHeight, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    Canvas canvas = new Canvas(bitmap);
                    // The shift happens before any scaling, so y counts drawn pixels, matching
                    // drawnHeight. The scale applies under the same condition as the min factor in
                    // drawnHeight: only when the picture is wider than the paper.
                    canvas.translate(0, -y);

                    if (uiPicture.getIntrinsicWidth() > paperWidth)
                    {
                        float ratio = (float) (paperWidth / uiPicture.getIntrinsicWidth());
                        canvas.scale(ratio, ratio);
                    }
                    canvas.drawPicture(uiPicture.getPicture());

                    // Page-numbered names keep each strip in its own file; the finally block
                    // deletes them all.
                    String imageFileName = tempDir.getPath() + "/webkit-" + currentPage + "-.jpg";
                    FileOutputStream fos = new FileOutputStream(imageFileName);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    // Only the JPEG on disk is used from here on, so the bitmap's pixels are
                    // released right after compressing.
                    bitmap.recycle();
                    Log.d("WebkitCaptureTask", "Wrote image " + imageFileName + " to disk.");

                    // The strip is read back from its file and embedded in the PDF as JPEG data.
                    final BufferedInputStream is = new BufferedInputStream(new FileInputStream(imageFileName));
                    Image imageData = new Image(pdf, is, ImageType.JPG);
                    imageData.scaleBy(0.55);

                    // Create an empty page and add the image to it.
                    Page pdfPage = new Page(pdf, Letter.PORTRAIT);
                    // Offsets each image 30 units from the page's left and top edges.
                    imageData.setPosition(30.0D, 30.0D);
                    imageData.drawOn(pdfPage);
                    Log.d("WebkitCaptureTask", "Added " + imageFileName + " to PDF.");

                    currentPage++;
                    // Reports a 1-based count of finished pages; onProgressUpdate turns it into a
                    // percentage of pageCount.
                    publishProgress(currentPage);
                }
                // Finishes the document on the stream; the stream itself is closed in the finally
                // block on every path.
                pdf.close();
                pdfFile = new File(pdfFileName);
            }
            catch (Exception e)
            {
                // Any failure, including the mkdirs one, deletes the partial PDF and returns
                // false, so onPostExecute launches nothing.
                Log.e("WebkitCaptureTask", "Could not render document: ", e);
                deletePdf(pdfFileName);
                return false;
            }
            finally
            {
                // Runs after success, failure or cancellation. The directory holds only the strip
                // files, so a flat loop empties it before it is removed.
                if ((tempDir != null) && (tempDir.exists()) && (tempDir.isDirectory()))
                {
                    Log.d("WebkitCaptureTask", "Cleaning up temp dir " + tempDir.getPath() + "...");
                    for (File file : tempDir.listFiles()) file.delete();
                    tempDir.delete();
                }
                if (os != null)
                {
                    Log.d("WebkitCaptureTask", "Closing PDF file...");
                    try
                    {
                        os.close();
                    }
                    catch (IOException ignored) {}
                }
                // A cancelled run can still reach the final return true. Its PDF is therefore
                // deleted here, and AsyncTask calls onCancelled rather than onPostExecute for a
                // cancelled task.
                if (isCancelled()) deletePdf(pdfFileName);
            }

            return true;
        }

        /**
         * Runs on the UI thread before doInBackground. The URL is read here because the WebView
         * must not be touched from the background thread; doInBackground uses it for the file
         * name.
         */
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            // busy is cleared in onPostExecute or onCancelled. While it is set,
            // onConfigurationChanged leaves the layout alone, so the web view and progress dialog
            // are not rebuilt mid-capture.
            busy = true;
            // Retrieve the messages and parameters that we're sending to the user.
            String preparingDocumentTitle = getResources().getString(R.string.preparing_document_title);
            String preparingDocumentBody = getResources().getString(R.string.preparing_document_body);
            pageUrl = webView.getUrl();

            // Initialize the progress dialog.
            progressDialog = new ProgressDialog(WebBrowserActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(preparingDocumentTitle);
            progressDialog.setMessage(preparingDocumentBody);
            // Cancelling the dialog cancels the task with interruption. The page loop checks
            // isCancelled before each strip, so work stops at the next page boundary.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    PdfCaptureTask.this.cancel(true);
                }
            });
            progressDialog.show();
        }

        /**
         * Acts only on an uncancelled, successful run. Preview puts the PDF's URI on the intent
         * from getPrintIntent; save asks any app that views application/pdf to open the file.
         */
        @Override
        public void onPostExecute(Boolean documentRenderSuccessful)
        {
            progressDialog.dismiss();
            busy = false;
            if (!isCancelled() && documentRenderSuccessful)
            {
                Intent shareIntent;
                if (launchPrintActivity)
                {
                    shareIntent = getPrintIntent();
                    shareIntent.setData(AndroidUtils.getFileUri(pdfFile, getApplicationContext()));

                }
                else
                {
                    shareIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    shareIntent.setDataAndType(AndroidUtils.getFileUri(pdfFile, getApplicationContext()), "application/pdf");
                    // The viewer is another app: it may read the FileProvider URI only with this grant.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivity(shareIntent);
            }
        }

        @Override
        public void onCancelled()
        {
            // The only cancel call comes from the dialog's cancel listener, and a cancelled dialog
            // is already dismissed, so only busy needs resetting here.
            busy = false;
        }

        @Override
        public void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            Log.d("WebkitCaptureTask", "Processed page " + progress[0] + " of " + pageCount);
            // Example: page 2 of pageCount 3 gives 66.67, which the cast truncates to 66.
            float percentage = ((float) progress[0] / pageCount) * 100;
            progressDialog.setProgress((int) percentage);
        }

        /**
         * The path is null when a failure happens before the name is built. In that case, or when
         * the file does not exist, nothing happens.
         */
        public final void deletePdf(String pdfFileName)
        {
            if (StringUtils.isNotEmpty(pdfFileName))
            {
                File file = new File(pdfFileName);
                if (file.exists())
                {
                    Log.d("WebkitCaptureTask", "Cleaning up PDF file " + pdfFileName + "...");
                    file.delete();
                }
            }
        }
    }

    /**
     * When idle, the old layout is replaced and the same WebView moves into the new container.
     * During a capture the layout is kept, so the progress dialog stays up and the task keeps
     * working against the same views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (busy)
            Log.d("WebBrowserActivity", "I'm busy; ignoring configuration change event...");
        else
        {
            // The view must leave the old container before setupWebView adds it to the new one.
            if (webView != null) webViewContainer.removeView(webView);
            setContentView(R.layout.activity_web_kit);
            setupWebView();
        }
    }

    /**
     * Loads the URL saved by onSaveInstanceState on recreation, otherwise the URL in the launching
     * intent's data, and prompts for an address when neither exists. The browse event is logged
     * only when a URL was actually loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);

        // Initialize the web view component.
        setupWebView();

        // Retrieve the incoming intent.
        Intent intent = getIntent();

        // If this activity is being recreated (we were destroyed for some reason), restore the web view's previous state.
        if (savedInstanceState != null)
        {
            // The key is stored only for a non-blank URL, so its absence means no page was loaded
            // before recreation.
            if (!savedInstanceState.containsKey("currentUrl"))
            {
                promptForUrl();
                return;
            }
            else webView.loadUrl(savedInstanceState.getString("currentUrl"));
        }

        // Otherwise, load the URL that was passed to this activity
        else
        {
            Uri uri = intent.getData();
            if (uri == null)
            {
                promptForUrl();
                return;
            }
            else webView.loadUrl(intent.getDataString());
        }
        logBrowseEvent();
    }

    /**
     * Rebuilt on every invalidateOptionsMenu call from the web clients. Print and PDF also require
     * a URL and load progress above 10, so a capture is not offered before the page has started
     * rendering.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web_browser_menu, menu);

        (menu.findItem(R.id.print_menu))
                .setEnabled((webView != null) && (StringUtils.isNotBlank(webView.getUrl())) && (webView.getProgress() > 10));
        (menu.findItem(R.id.pdf_menu))
                .setEnabled((webView != null) && (StringUtils.isNotBlank(webView.getUrl())) && (webView.getProgress() > 10));
        (menu.findItem(R.id.navigation_back_menu))
                .setEnabled((webView != null) && (webView.canGoBack()));
        (menu.findItem(R.id.navigation_forward_menu))
                .setEnabled((webView != null) && (webView.canGoForward()));
        (menu.findItem(R.id.navigation_refresh_menu))
                .setEnabled((webView != null) && (StringUtils.isNotBlank(webView.getUrl())));
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // Back first walks the page history and leaves the activity only when there is nothing to
        // go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack()))
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // The request code tells whether the print preview or the PDF save asked for the permission.
        switch (requestCode)
        {
            // Both cases deny the same way: no capture runs and a short toast is shown.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    generatePdf(true);

                    // Otherwise, display an error message.
                else Toast.makeText(this,
                                    getResources().getText(R.string.permissionDenied),
                                    Toast.LENGTH_SHORT)
                          .show();
                return;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    generatePdf(false);

                    // Otherwise, display an error message.
                else Toast.makeText(this,
                                    getResources().getText(R.string.permissionDenied),
                                    Toast.LENGTH_SHORT)
                          .show();
                return;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The screen name is reported again each time the activity resumes.
        analytics.setCurrentScreen(this, "Web Browser Screen", null);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // A blank URL is not saved, which makes onCreate prompt for an address after recreation.
        String currentUrl = webView.getUrl();
        if (StringUtils.isNotBlank(currentUrl)) bundle.putString("currentUrl", currentUrl);
    }
}
