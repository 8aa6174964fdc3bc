package app.insets;

import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;

import androidx.viewpager.widget.ViewPager;

import b.g.l.i;
import b.g.l.l;
import b.g.l.u;

/**
 * Listener to pass view insets to child views
 */

public class PagerInsetsListener implements i {
	public final ViewPager pager;
	public final Rect insetsRect;

	public PagerInsetsListener(final ViewPager pager) {
		this.pager = pager;
		insetsRect = new Rect();
	}

	@Override
	public u a(final View view, final u uIn) {
		final u uOut = l.J(view, uIn);

		// If the insets have been consumed, return
		if (uOut.e()) {
			return uOut;
		} // if ()

		insetsRect.left   = uOut.b();
		insetsRect.top    = uOut.d();
		insetsRect.right  = uOut.c();
		insetsRect.bottom = uOut.a();

		final int childCount = pager.getChildCount();
		for (int childIndex = 0; childIndex < childCount; ++childIndex) {
			final View child = pager.getChildAt(childIndex);
			WindowInsets insets = (WindowInsets)u.f(uOut);
			final WindowInsets result = child.dispatchApplyWindowInsets(insets);
			// a child that changed the insets gets its own copy
			if (!result.equals(insets)) {
				insets = new WindowInsets(result);
			} // if ()
			final u childInsets = u.g(insets);

			insetsRect.left = Math.min(childInsets.b(),  insetsRect.left);
			insetsRect.top = Math.min(childInsets.d(), insetsRect.top);
			insetsRect.right = Math.min(childInsets.c(), insetsRect.right);
			insetsRect.bottom = Math.min(childInsets.a(), insetsRect.bottom);
		} // for ()

		return
			new u(
				((WindowInsets)uOut.a).replaceSystemWindowInsets(
					insetsRect.left,
					insetsRect.top,
					insetsRect.right,
					insetsRect.bottom));
	} // a()
} // class PagerInsetsListener
