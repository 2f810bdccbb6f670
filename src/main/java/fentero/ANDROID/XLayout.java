package fentero.ANDROID;

import java.util.Hashtable;

import android.view.View;

/**
 * A container that components are drawn into; regionData is the component's plist entry
 * (frame, alignment, ...).
 */
public interface XLayout {
	/**
	 * Each layout decides how regionData sets size and place.
	 */
	void addView(View childView, Hashtable regionData);
}
