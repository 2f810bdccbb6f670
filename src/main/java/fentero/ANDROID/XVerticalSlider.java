package fentero.ANDROID;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.Hashtable;

/**
 * XSlider turned upright (type "verticalslider"): drawn rotated by -90 degrees, with the minimum at
 * the bottom.
 */
public class XVerticalSlider extends XSlider {

	public XVerticalSlider(Context ctx, Hashtable props, PROTO proto) {
		super(ctx, props, proto);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Width and height are swapped so the SeekBar lays its track out along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The parent measured with swapped specs, so swapping its result back gives the upright
		// size.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(-90);
		// After the -90 degree turn the drawing lies above the view, and shifting by the height
		// brings it back in.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	/**
	 * The SeekBar's own touch handling works along x, so the touch y is mapped here; a disabled
	 * slider ignores touches.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// a scrolling parent would take the vertical drag
			getParent().requestDisallowInterceptTouchEvent(true);
		// ACTION_DOWN falls through so the first touch already moves the thumb.
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// the SeekBar's left padding lies at the bottom once rotated
			int h = getHeight() - getPaddingLeft() - getPaddingRight();
			float y = getHeight() - getPaddingLeft() - event.getY();
			// With max 100, a 200 px track and y 50, progress is 25. Touches past either end are
			// clamped on the next line.
			int progress = (int) (getMax() * y / h);
			setProgress(Math.max(0, Math.min(getMax(), progress)));
			// the thumb position is only recomputed on a size change
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Only the release reports the value, so a drag does not fire on every move.
				valueChanged();
			}
			break;
		}
		return true;
	}
}
