package fentero.ANDROID;

import android.content.Context;
import android.widget.ProgressBar;

import java.util.Hashtable;

/**
 * Horizontal progress bar (type "progressbar"): "value" within "minimum".."maximum" (0..100, as
 * for the sliders).
 */
public class XProgressBar extends ProgressBar {

	/**
	 * 1000 steps keep three decimal places of a range such as 0..1.
	 */
	private static final int STEPS = 1000;

	public XProgressBar(Context ctx, Hashtable props, PROTO proto) {
		super(ctx, null, android.R.attr.progressBarStyleHorizontal);
		initXProgressBar(ctx, props, proto);
	}

	/**
	 * Re-reads range and value; safe to call again on a bar that is already shown.
	 */
	public void initXProgressBar(Context ctx, Hashtable props, PROTO proto) {
		float minimum = MANAGER.getReal(props, "minimum", 0.0);
		float maximum = MANAGER.getReal(props, "maximum", 100.0);
		float value = MANAGER.getReal(props, "value", minimum);
		setIndeterminate(false);
		setMax(STEPS);
		if (maximum > minimum) {
			// Range 0..50 with value 25 gives 500; ProgressBar keeps values outside the range
			// within 0..STEPS.
			setProgress((int) ((value - minimum) * STEPS / (maximum - minimum)));
		} else {
			// An empty or inverted range shows an empty bar.
			setProgress(0);
		}
	}
}
