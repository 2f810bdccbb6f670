/*
 * Starts the launcher with standard output captured, then checks that the home page comes up
 * unlicensed and that clicking its ok button raises an alert carrying the label's text. The old
 * System.out is put back in a finally block, so a failed start still restores it before any
 * assertion runs.
 */
package fentero.ANDROID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsHomePageUnlicensedAndItsButtonShowsTheAlert() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on, so each printed line reaches the buffer as soon as it is written.
		System.setOut(new PrintStream(printed, true));
		DELEGATE delegate;
		try {
			delegate = Pages.start();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains(PROTO.unlicencedBanner));
		assertFalse(MANAGER.licenceValid);
		assertFalse(delegate.isFinishing());

		XController home = delegate.rootNavigator.currentController;
		assertEquals("Home", delegate.rootNavigator.getTitle());
		TextView label = (TextView) home.objects.get("hello");
		assertEquals("Hello", label.getText().toString());
		assertEquals(View.VISIBLE, ((View) home.view).getVisibility());

		View button = (View) home.objects.get("ok");
		assertTrue(button.performClick());
		// Idles so that work the click left on the main looper has run before the latest alert is
		// looked up.
		Pages.idle(300);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertTrue(alert.isShowing());
		assertEquals("Hello", shadowOf(alert).getMessage().toString());
	}
}
