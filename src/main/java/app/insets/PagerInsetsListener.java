/*
 * Window insets listener for a ViewPager: the pager applies the insets first, then each child
 * receives the pager's remaining insets, and the pager reports back the smallest value per side
 * across all children. A side that any child consumed therefore shows as consumed for the whole
 * pager. insetsRect is reused on every call.
 */
package app.insets;

import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

/**
 * Listener to pass view insets to child views
 */

public class PagerInsetsListener implements OnApplyWindowInsetsListener {
	public final ViewPager pager;
	public final Rect insetsRect;

	public PagerInsetsListener(final ViewPager pager) {
		this.pager = pager;
		insetsRect = new Rect();
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets(final View view, final WindowInsetsCompat uIn) {
		// Runs the pager's own inset handling before the children see anything.
		final WindowInsetsCompat uOut = ViewCompat.onApplyWindowInsets(view, uIn);

		// If the insets have been consumed, return
		if (uOut.isConsumed()) {
			return uOut;
		} // if ()

		// Starts from the pager's values, so with no children the result equals uOut.
		insetsRect.left   = uOut.getSystemWindowInsetLeft();
		insetsRect.top    = uOut.getSystemWindowInsetTop();
		insetsRect.right  = uOut.getSystemWindowInsetRight();
		insetsRect.bottom = uOut.getSystemWindowInsetBottom();

		final int childCount = pager.getChildCount();
		for (int childIndex = 0; childIndex < childCount; ++childIndex) {
			final View child = pager.getChildAt(childIndex);
			// Every child starts from uOut, not from what the previous child returned.
			WindowInsets insets = uOut.toWindowInsets();
			final WindowInsets result = child.dispatchApplyWindowInsets(insets);
			// a child that changed the insets gets its own copy
			if (!result.equals(insets)) {
				insets = new WindowInsets(result);
			} // if ()
			final WindowInsetsCompat childInsets = WindowInsetsCompat.toWindowInsetsCompat(insets);

			// Example: top 24 with one child returning top 0 gives top 0 for the pager.
			insetsRect.left = Math.min(childInsets.getSystemWindowInsetLeft(),  insetsRect.left);
			insetsRect.top = Math.min(childInsets.getSystemWindowInsetTop(), insetsRect.top);
			insetsRect.right = Math.min(childInsets.getSystemWindowInsetRight(), insetsRect.right);
			insetsRect.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), insetsRect.bottom);
		} // for ()

		return
			uOut.replaceSystemWindowInsets(
					insetsRect.left,
					insetsRect.top,
					insetsRect.right,
					insetsRect.bottom);
	} // onApplyWindowInsets()
} // class PagerInsetsListener
