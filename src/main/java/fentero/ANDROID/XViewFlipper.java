package fentero.ANDROID;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import java.util.Hashtable;

/**
 * The navigator's content view (driven entirely by XNavigationController), and the "scroll2"
 * component: a row of pages shown one at a time, turned by horizontal swipes.
 */
public class XViewFlipper extends ViewFlipper {

	private GestureDetector gestureDetector;

	public XViewFlipper(Context context) {
		super(context);
	}

	/**
	 * Each of views (a child controller's view or a panel) becomes a full-size page. A swipe to
	 * the left shows the next page and a swipe to the right the previous one, both wrapping
	 * around; swipes are ignored while the flipper is disabled.
	 */
	public XViewFlipper(Context context, Object[] views, Hashtable props, Hashtable record,
			PROTO proto) {
		super(context);
		if (views != null) {
			for (int i = 0; i < views.length; i++) {
				// Null entries are skipped, so page indexes can differ from positions in views.
				if (views[i] != null)
					addView((View) views[i], new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// With fewer than two pages there is nothing to turn to. Either event may be null,
				// and then the fling is not handled.
				if (e1 == null || e2 == null || getChildCount() < 2)
					return false;
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// A fling must be more horizontal than vertical and cover at least a tenth of the
				// width, which on a 1080 px flipper is 108 px.
				if (Math.abs(dx) < Math.abs(dy) || Math.abs(dx) < getWidth() / 10)
					return false;
				if (dx < 0)
					flip(true);
				else
					flip(false);
				return true;
			}
		});
	}

	private void flip(boolean next) {
		// For next, the new page enters from the right and the old one leaves to the left. For
		// previous, both run the other way.
		setInAnimation(slide(next ? 1.0f : -1.0f, 0.0f));
		setOutAnimation(slide(0.0f, next ? -1.0f : 1.0f));
		if (next)
			showNext();
		else
			showPrevious();
	}

	private static Animation slide(float fromX, float toX) {
		// Offsets are fractions of the parent's width, so 1.0 is one full page.
		Animation a = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		a.setDuration(300);
		return a;
	}

	/**
	 * The pages get every touch as usual; the flipper watches the same touches for a swipe and
	 * keeps receiving the gesture even when no page takes it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		if (gestureDetector != null && isEnabled()) {
			gestureDetector.onTouchEvent(ev);
			// The pages' answer is ignored, so while the flipper is enabled it claims every
			// gesture from its parent.
			return true;
		}
		return handled;
	}
}
