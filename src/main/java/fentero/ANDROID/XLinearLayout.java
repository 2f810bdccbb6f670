package fentero.ANDROID;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Hashtable;

/**
 * LinearLayout that takes sizes and margins in plist (virtual) units and scales them to the
 * screen; -1 (fill) and -2 (wrap) are kept as they are.
 */
public class XLinearLayout extends LinearLayout implements XLayout {

	Hashtable properties;

	public XLinearLayout(Context context) {
		super(context);
	}

	public XLinearLayout(Context context, Hashtable properties) {
		super(context);
		this.properties = properties;
	}

	/**
	 * The size is the width and height of the component's "pos"; without one, or where it is 0,
	 * the child wraps its content (as in XAbsLayout).
	 */
	@Override
	public void addView(View childView, Hashtable regionData) {
		int w = LayoutParams.WRAP_CONTENT;
		int h = LayoutParams.WRAP_CONTENT;
		double[] pos = MANAGER.getRealArray(regionData, "pos");
		if (pos != null && pos.length >= 4) {
			// The third and fourth entries of "pos" are width and height; fractions are cut off.
			w = (int) pos[2];
			h = (int) pos[3];
		}
		// An explicit 0 behaves like a missing size.
		if (w == 0)
			w = LayoutParams.WRAP_CONTENT;
		if (h == 0)
			h = LayoutParams.WRAP_CONTENT;
		addView(childView, regionData, w, h);
	}

	/**
	 * No margins.
	 */
	public void addView(View childView, Hashtable regionData, int width, int height) {
		addView(childView, regionData, width, height, 0, 0, 0, 0);
	}

	/**
	 * Margins in the order left, top, right, bottom, as XAbsLayout.addViewToLeft sets them.
	 */
	public void addView(View childView, Hashtable regionData, int width, int height,
			int left, int top, int right, int bottom) {
		LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams(
				MANAGER.scaleX(width), MANAGER.scaleY(height));
		LP.setMargins(MANAGER.scaleX(left), MANAGER.scaleY(top),
				MANAGER.scaleX(right), MANAGER.scaleY(bottom));
		addView(childView, LP);
	}
}
