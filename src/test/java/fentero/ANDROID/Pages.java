package fentero.ANDROID;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: starts the launcher, and shows a page given as a plist dict, as an action would push it. */
final class Pages {

	/**
	 * Builds and sets up the launcher, then idles so the first page's posted work has run before a
	 * test looks at it.
	 */
	static DELEGATE start() throws Exception {
		DELEGATE delegate = Robolectric.buildActivity(DELEGATE.class).setup().get();
		idle(500);
		return delegate;
	}

	/** Runs the main looper for about ms milliseconds of real time (the framework's threads sleep before posting). */
	static void idle(long ms) throws Exception {
		// For ms = 500 the loop idles 11 times (t = 0 to 500), about 550 ms; the last idle picks
		// up what the final sleep let through.
		for (long t = 0; t <= ms; t += 50) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	static Hashtable plist(String dict) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">" + dict + "</plist>";
		return new XMLPROP(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getPlist();
	}

	static XFORM push(DELEGATE delegate, String dict) throws Exception {
		XFORM form = new XFORM(delegate, plist(dict), null);
		// Pushed without animation; the wait lets the page build its views.
		delegate.rootNavigator.pushViewController(form, false);
		idle(500);
		return form;
	}
}
