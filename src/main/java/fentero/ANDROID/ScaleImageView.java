package fentero.ANDROID;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Frame around an image (type "pinchimage") that zooms it with two fingers, between its own size
 * and MAX_SCALE times, and moves a zoomed image with one finger without leaving a gap at the edges.
 */
public class ScaleImageView extends FrameLayout {

	private static final float MAX_SCALE = 4f;

	private ImageView image;
	private ScaleGestureDetector detector;
	private float scale = 1f;
	private float lastX;
	private float lastY;

	public ScaleImageView(ImageView image) {
		super(image.getContext());
		this.image = image;
		addView(image, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		detector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// Example: scale 3 times factor 1.5 gives 4.5, which is clamped to 4.
				scale = Math.max(1f, Math.min(MAX_SCALE, scale * d.getScaleFactor()));
				ScaleImageView.this.image.setScaleX(scale);
				ScaleImageView.this.image.setScaleY(scale);
				// The allowed offset shrinks on zoom-out, so this re-clamps the image. At scale 1
				// it returns to the centre.
				moveBy(0, 0);
				return true;
			}
		});
	}

	/**
	 * Moves the image, keeping its scaled edges outside the frame.
	 */
	private void moveBy(float dx, float dy) {
		// The image scales about its centre, so each edge overhangs the frame by (scale - 1) *
		// size / 2. For example, width 400 at scale 2 allows 200 px either way.
		float maxX = (scale - 1f) * getWidth() / 2f;
		float maxY = (scale - 1f) * getHeight() / 2f;
		image.setTranslationX(Math.max(-maxX, Math.min(maxX, image.getTranslationX() + dx)));
		image.setTranslationY(Math.max(-maxY, Math.min(maxY, image.getTranslationY() + dy)));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event reaches the detector first, so isInProgress below reflects this event.
		detector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// an image at its own size leaves a one-finger drag to the page
			if (scale > 1f) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// go on from the finger that stays
			int stays = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(stays);
			lastY = event.getY(stays);
			break;
		case MotionEvent.ACTION_MOVE:
			// Pans only outside a pinch. The last position still updates, so no jump follows when
			// the pinch ends.
			if (!detector.isInProgress() && event.getPointerCount() == 1) {
				moveBy(event.getX() - lastX, event.getY() - lastY);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		// Returning true keeps the rest of the gesture coming here.
		return true;
	}
}
