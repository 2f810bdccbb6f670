/*
 * Lays child views out as full-size pages in a horizontal row and shows one by scrolling the group
 * itself. onMeasure gives every child the pager's exact size, and placePages puts child i at
 * slotOf(i) page widths. A gesture first passes onInterceptTouchEvent, which claims it once the
 * move is mainly horizontal. onTouchEvent then drags scrollX with the finger and, on release,
 * picks a page from the drag offset and animates there with the Scroller, whose steps
 * computeScroll applies. current is the resting page, shared by layout and touch handling; slotOf
 * and limit can be overridden.
 */
package fentero.ANDROID;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Pages of the same size laid side by side (type "scroll"), moved by a horizontal swipe: a drag of
 * more than a quarter page goes to the next or previous page, a shorter one snaps back. A disabled
 * pager ignores swipes.
 */
public class XViewPager extends ViewGroup {

	/**
	 * Resting page index; both onLayout and the release step turn it into scrollX as current times
	 * the width.
	 */
	protected int current = 0;

	private Scroller scroller;
	private int touchSlop;
	private float downX;
	private float downY;
	private int downScrollX;
	/**
	 * True from the first claimed or handled move until release; while true, onLayout leaves the
	 * scroll where the finger put it.
	 */
	private boolean dragging;

	/**
	 * views must not be null; each entry is added in order, so child i sits in slot i unless
	 * slotOf is overridden.
	 */
	public XViewPager(Context ctx, Vector views, Hashtable props, Hashtable record, PROTO proto) {
		super(ctx);
		scroller = new Scroller(ctx);
		touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
		for (int i = 0; i < views.size(); i++) {
			addView((View) views.get(i));
		}
	}

	/**
	 * Page slot of child i; slot s lies at s page widths.
	 */
	protected int slotOf(int i) {
		return i;
	}

	/**
	 * The page a swipe may go to, given the wanted one.
	 */
	protected int limit(int page) {
		// Clamps to the existing pages: with three children a wanted 3 gives 2 and -1 gives 0;
		// with no children the result is 0.
		return Math.max(0, Math.min(getChildCount() - 1, page));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		placePages();
		// A relayout during a drag or settle would otherwise jump; at rest it snaps to the page,
		// e.g. page 2 at width 400 gives scrollX 800.
		if (scroller.isFinished() && !dragging) {
			scrollTo(current * getWidth(), 0);
		}
	}

	private void placePages() {
		int w = getWidth();
		for (int i = 0; i < getChildCount(); i++) {
			int left = slotOf(i) * w;
			getChildAt(i).layout(left, 0, left + w, getHeight());
		}
	}

	@Override
	public void computeScroll() {
		// True while the settle runs; postInvalidate triggers another draw, which calls
		// computeScroll again until the scroller finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			placePages();
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startDrag(event);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(event.getX() - downX);
			// The child keeps a touch that is short or mostly vertical: with slop 16, dx 20 and dy
			// 30 is not claimed.
			if (dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
				dragging = true;
			}
			break;
		}
		// Returning true takes the rest of the gesture from the child, which then gets a cancel
		// event.
		return dragging;
	}

	private void startDrag(MotionEvent event) {
		downX = event.getX();
		downY = event.getY();
		// Stopping the settle first makes downScrollX the visible position, so a grab during an
		// animation continues from where the page is.
		scroller.forceFinished(true);
		downScrollX = getScrollX();
		dragging = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startDrag(event);
			break;
		case MotionEvent.ACTION_MOVE:
			dragging = true;
			// Content follows the finger: moving 50 px left raises scrollX by 50.
			scrollTo(downScrollX - (int) (event.getX() - downX), 0);
			placePages();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int w = getWidth();
			// Width 400 on page 1: scrollX 520 gives offset 120, more than 100, so page 2; offset
			// 80 snaps back to page 1.
			int offset = getScrollX() - current * w;
			int page = current;
			if (offset > w / 4) {
				page = current + 1;
			} else if (offset < -w / 4) {
				page = current - 1;
			}
			current = limit(page);
			// Animates from the current scroll to the clamped page; invalidate starts the
			// computeScroll steps.
			scroller.startScroll(getScrollX(), 0, current * w - getScrollX(), 0);
			dragging = false;
			invalidate();
			break;
		}
		// Returning true keeps later events of the gesture coming here even when no child took the
		// down.
		return true;
	}
}
