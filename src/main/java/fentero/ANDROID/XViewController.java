package fentero.ANDROID;

import android.content.Context;
import android.view.View;

import java.util.Hashtable;

/**
 * Base of the view controllers a "layout", "panel" or "XPANEL" component names under "controller".
 * The class is created by name with its no-argument constructor and then initialized with the
 * view that was built and the view's named sub-components (null for an inflated layout).
 */
public class XViewController {

	public XViewController() {
	}

	/**
	 * This does nothing here. An exception thrown by an override goes to the code that built the
	 * view.
	 */
	public void initialize(Context act, View view, Hashtable components) throws Exception {
	}
}
