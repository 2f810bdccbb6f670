/*
 * Checks that XPath records each moveTo and lineTo as a command name followed by an x,y float
 * string, whether the point comes as a CGPoint, a string or two floats. It also checks that
 * computeBounds spans the drawn points, from 10 to 50 across and from 20 to 80 down.
 */
package fentero.ANDROID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XPathTest {

	@Test
	public void keepsMovesAndLinesInOrderAndDrawsThem() {
		XPath path = new XPath();
		assertEquals(0, path.getCommands().length);
		path.moveTo(new CGPoint(10, 20));
		path.lineTo(new CGPoint(50, 20));
		path.lineTo("50,80");
		path.lineTo(10f, 80f);
		assertArrayEquals(new Object[] { "moveTo", "10.0,20.0", "lineTo", "50.0,20.0", "lineTo", "50.0,80.0", "lineTo", "10.0,80.0" },
				path.getCommands());
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		assertEquals(new RectF(10, 20, 50, 80), bounds);
	}
}
