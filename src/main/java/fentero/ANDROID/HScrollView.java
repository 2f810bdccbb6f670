package fentero.ANDROID;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller of panels and text views. With scrollable false ("scrollable"="NO") it
 * does not scroll, and its children still get their touches.
 */
public class HScrollView extends HorizontalScrollView {

	public boolean scrollable = true;

	public HScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Not intercepting leaves the touch to the children, and returning false from onTouchEvent
		// passes it up to the parent.
		if (!scrollable)
			return false;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!scrollable)
			return false;
		return super.onTouchEvent(ev);
	}
}
