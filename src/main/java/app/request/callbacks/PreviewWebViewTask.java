/*
 * Shows the content at fragment.previewUri as plain text in a full-size WebView that starts zoomed
 * out to fit and offers zoom controls. The whole stream is read into one string and closed in a
 * finally block even if reading fails, then loaded and swapped into rootView as the new
 * previewView. Any exception is logged; because the old view is removed only after reading
 * succeeds, a failed read leaves the pane as it was.
 */
package app.request.callbacks;

import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenrovex.cusa.meapmobile.android.fragments.PreviewPaneFragment;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;

public class PreviewWebViewTask implements Runnable {
    public final PreviewPaneFragment fragment;

    public PreviewWebViewTask(PreviewPaneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            WebView textView = new WebView(fragment.getActivity());

            textView.getSettings().setLoadWithOverviewMode(true);
            textView.getSettings().setUseWideViewPort(true);
            textView.getSettings().setBuiltInZoomControls(true);

            InputStream stream =
                    fragment.getActivity().getContentResolver().openInputStream(fragment.previewUri);

            String content;
            try {
                content = IOUtils.toString(stream);
            } finally {
                stream.close();
            }
            textView.loadData(content, "text/plain", null);
            textView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            Log.i("PreviewPaneFragment", "Adding webview to window...");

            fragment.previewView = textView;
            fragment.rootView.removeAllViews();
            fragment.rootView.addView(fragment.previewView);
        } catch (Exception e) {
            Log.e("PreviewPaneFragment", "Error opening WebView: ", e);
        }
    }
}
