/*
 * Puts a ready page view into the preview pane, replacing whatever rootView held, and keeps it as
 * fragment.previewView. A short centred toast about swiping is shown first, but only for a PDF
 * preview at page index 0, using the application context.
 */
package app.request.callbacks;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.fenrovex.cusa.meapmobile.android.fragments.PreviewPaneFragment;

public class PreviewPageTask implements Runnable {
    public final PreviewPaneFragment fragment;
    public final View view;

    public PreviewPageTask(PreviewPaneFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void run() {
        if (fragment.pdfPreview && fragment.pageIndex == 0) {
            Toast tooltip = Toast.makeText(fragment.getActivity().getApplicationContext(),
                    "Swipe left to right to change current page",
                    Toast.LENGTH_SHORT);
            tooltip.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            tooltip.show();
        }

        fragment.previewView = view;
        fragment.rootView.removeAllViews();
        fragment.rootView.addView(fragment.previewView);
    }
}
