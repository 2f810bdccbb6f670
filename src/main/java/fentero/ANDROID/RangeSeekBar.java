package fentero.ANDROID;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Hashtable;

/**
 * Slider with two thumbs (type "bislider") selecting a sub-range of absoluteMinValue ..
 * absoluteMaxValue; both thumbs start at the ends. Drawn with Paint: a grey track, the selected
 * part in blue and two white round thumbs. A touch moves the nearer thumb; the two never cross.
 */
public class RangeSeekBar<T extends Number> extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final T absoluteMinValue;
	private final T absoluteMaxValue;

	// selected ends, as fractions 0..1 of the absolute range
	private double normalizedMinValue = 0d;
	private double normalizedMaxValue = 1d;

	private boolean draggingMin;

	public RangeSeekBar(Hashtable props, T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMaxValue = absoluteMaxValue;
	}

	/**
	 * A thumb's radius is a third of the view height, so its diameter is two thirds of the height.
	 */
	private float thumbRadius() {
		return getHeight() / 3f;
	}

	/**
	 * Insets the 0..1 range by one radius so thumbs at either end stay fully drawn. For example,
	 * width 300 and height 60 give r = 20, and 0.5 maps to 20 + 0.5 * 260 = 150.
	 */
	private float toScreen(double normalized) {
		float r = thumbRadius();
		return (float) (r + normalized * (getWidth() - 2 * r));
	}

	private double toNormalized(float x) {
		float r = thumbRadius();
		double width = getWidth() - 2 * r;
		// A view not yet laid out, or narrower than two radii, has no usable width, so every touch
		// then maps to 0.
		if (width <= 0) {
			return 0d;
		}
		// A touch past either end pins the thumb to that end.
		return Math.min(1d, Math.max(0d, (x - r) / width));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getHeight() / 2f;
		float r = thumbRadius();
		float minX = toScreen(normalizedMinValue);
		float maxX = toScreen(normalizedMaxValue);

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(r / 3);
		paint.setColor(Color.GRAY);
		canvas.drawLine(r, cy, getWidth() - r, cy, paint);
		paint.setColor(isEnabled() ? Color.rgb(0, 122, 255) : Color.GRAY);
		canvas.drawLine(minX, cy, maxX, cy, paint);

		for (float x : new float[] { minX, maxX }) {
			paint.setColor(Color.WHITE);
			canvas.drawCircle(x, cy, r, paint);
			paint.setColor(Color.DKGRAY);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			canvas.drawCircle(x, cy, r, paint);
			// Back to FILL so the second thumb is filled, not outlined.
			paint.setStyle(Paint.Style.FILL);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		double value = toNormalized(event.getX());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// the nearer thumb is taken; on a tie the one that can move that way
			double toMin = Math.abs(value - normalizedMinValue);
			double toMax = Math.abs(value - normalizedMaxValue);
			// On a tie the thumbs sit together, so a touch to the left takes min and any other
			// touch takes max. Stacked thumbs can then always separate.
			draggingMin = toMin < toMax || (toMin == toMax && value < normalizedMinValue);
			// Keeps a scrolling parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			// and moved like on a drag
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Clamping against the other thumb keeps min <= max.
			if (draggingMin) {
				normalizedMinValue = Math.min(value, normalizedMaxValue);
			} else {
				normalizedMaxValue = Math.max(value, normalizedMinValue);
			}
			invalidate();
			break;
		}
		return true;
	}
}
