/*
 * Robolectric tests that pin down the core rules other code depends on, by asserting results from
 * the static MANAGER helpers and from the root page controller of a started DELEGATE. One parsed
 * dictionary holding strings, numbers, colours, arrays and nested containers drives every plist
 * accessor. The coordinate test runs at xhdpi so the device width is a known 640 pixels. The
 * variable and condition test applies a template to a record, and the licence test checks codes
 * without any key present. Tests that need a running app call start(), which must set the build
 * fingerprint before the app starts.
 */
package fentero.ANDROID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The rules the jobs rest on: plist accessors, the coordinate model, variables and conditions, the licence. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	// an emulator's fingerprint: the start posts nothing to the licence server
	private static DELEGATE start() throws Exception {
		// The fingerprint has to be set before Pages.start runs, because the start reads it;
		// swapping these two lines would let the start see the default build value.
		ShadowBuild.setFingerprint("generic/test");
		return Pages.start();
	}

	@Test
	public void plistAccessorsReadStringsNumbersAndMissingKeys() throws Exception {
		// One dictionary covers every accessor: "sz" holds the negative sizes -1 and -2, "rect"
		// uses the brace form, and "pt" is an array of reals rather than a string.
		Hashtable d = Pages.plist("<dict><key>s</key><string>12.5</string><key>i</key><integer>7</integer>"
				+ "<key>r</key><real>2.5</real><key>b</key><string>YES</string><key>no</key><string>NO</string>"
				+ "<key>c</key><string>1,0,0,0.5</string>"
				+ "<key>cs</key><array><string>0,0,1</string><string>1,1,1,1</string></array>"
				+ "<key>sz</key><string>0,0,-1,-2</string><key>rect</key><string>{{10,20},{30,40}}</string>"
				+ "<key>pt</key><array><real>3</real><real>4</real></array>"
				+ "<key>d</key><dict><key>k</key><string>v</string></dict><key>a</key><array><string>x</string></array></dict>");
		assertEquals("12.5", MANAGER.getStr(d, "s"));
		assertEquals("7", MANAGER.getStr(d, "i"));
		assertNull(MANAGER.getStr(d, "none"));
		assertEquals("def", MANAGER.getStr(d, "none", "def"));
		// "12.5" read as an int gives 12, so numeric text is truncated rather than rejected.
		assertEquals(12, MANAGER.getInt(d, "s", 0));
		assertEquals(7, MANAGER.getInt(d, "i", 0));
		// "YES" is not numeric, so getInt returns the default, the same as for a missing key.
		assertEquals(-3, MANAGER.getInt(d, "b", -3));
		assertEquals(-3, MANAGER.getInt(d, "none", -3));
		assertEquals(2.5f, MANAGER.getReal(d, "r", 0), 0);
		assertEquals(12.5f, MANAGER.getReal(d, "s", 0), 0);
		assertEquals(1.5f, MANAGER.getReal(d, "none", 1.5), 0);
		assertTrue(MANAGER.getBool(d, "b", false));
		assertFalse(MANAGER.getBool(d, "no", true));
		assertTrue(MANAGER.getBool(d, "none", true));

		// Colour text is red, green, blue, alpha in the 0..1 range; an alpha of 0.5 must give 128,
		// so 127.5 is rounded up, not truncated.
		assertEquals(Color.argb(128, 255, 0, 0), MANAGER.getColor(d, "c"));
		// A missing colour gives -1 by default, which as an ARGB int is opaque white.
		assertEquals(-1, MANAGER.getColor(d, "none"));
		assertEquals(5, MANAGER.getColor(d, "none", 5));
		// "0,0,1" has no alpha and still yields 0xff0000ff, so a missing alpha means fully opaque.
		assertArrayEquals(new int[] { 0xff0000ff, 0xffffffff }, MANAGER.getColors(d, "cs"));
		int c = MANAGER.getColor(d, "c");
		// A single colour string read with getColors yields a two-element array repeating that
		// colour.
		assertArrayEquals(new int[] { c, c }, MANAGER.getColors(d, "c"));
		assertNull(MANAGER.getColors(d, "none"));

		// The same "sz" text is read as double, int and float arrays with equal values; "pt" shows
		// that an array of reals works too.
		assertArrayEquals(new double[] { 0, 0, -1, -2 }, MANAGER.getRealArray(d, "sz"), 0);
		assertArrayEquals(new int[] { 0, 0, -1, -2 }, MANAGER.getIntArray(d, "sz"));
		assertArrayEquals(new float[] { 0, 0, -1, -2 }, MANAGER.getFloatArray(d, "sz"), 0);
		assertArrayEquals(new float[] { 3, 4 }, MANAGER.getFloatArray(d, "pt"), 0);
		assertNull(MANAGER.getIntArray(d, "none"));
		CGRect rect = MANAGER.getCGRect(d, "rect");
		assertEquals(10f, rect.origin.x, 0);
		assertEquals(20f, rect.origin.y, 0);
		assertEquals(30f, rect.size.width, 0);
		assertEquals(40f, rect.size.height, 0);
		// getCGRect returns null for an array value, so it accepts only the brace string form.
		assertNull(MANAGER.getCGRect(d, "pt"));
		CGPoint p = MANAGER.getPoint(d, "pt");
		assertEquals(3f, p.x, 0);
		assertEquals(4f, p.y, 0);
		// Unlike the rect and array accessors, a missing point gives a point at the origin, not
		// null.
		assertEquals(0f, MANAGER.getPoint(d, "none").x, 0);

		assertEquals("v", MANAGER.getDict(d, "d").get("k"));
		// The container accessors check the value's type: a dict read as an array, or an array
		// read as a dict, gives null, and a null dictionary also gives null.
		assertNull(MANAGER.getDict(d, "a"));
		assertEquals("x", MANAGER.getArray(d, "a")[0]);
		assertNull(MANAGER.getArray(d, "d"));
		assertNull(MANAGER.getArray(null, "a"));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void coordinatesScaleByOneFactorAndInvert() throws Exception {
		DELEGATE delegate = start();
		int widthPx = delegate.getResources().getDisplayMetrics().widthPixels;
		assertEquals(640, widthPx);
		assertEquals(widthPx, MANAGER.deviceWidth);
		// The one factor f is derived from the width and used for both axes; toScreenY(15) is
		// expected to equal 15 * f as well.
		float f = (float) MANAGER.deviceWidth / MANAGER.vWidth;
		assertEquals(15 * f, MANAGER.toScreenX(15), 0);
		assertEquals(15 * f, MANAGER.toScreenY(15), 0);
		// The assert expects exactly 15 back even after the screen value is cast to int.
		assertEquals(15f, MANAGER.fromScreenX((int) MANAGER.toScreenX(15)), 0);
		assertEquals(15f, MANAGER.fromScreenY((int) MANAGER.toScreenY(15)), 0);
		assertEquals(Math.round(15 * f), MANAGER.scaleX(15));
		assertEquals(15f, MANAGER.unscaleX(MANAGER.scaleX(15)), 0);
		assertEquals(15f, MANAGER.unscaleY(MANAGER.scaleY(15)), 0);
		// -1 and -2, the values Android uses for MATCH_PARENT and WRAP_CONTENT, must pass through
		// scaling and unscaling unchanged.
		for (int size = -2; size <= -1; size++) {
			assertEquals(size, MANAGER.scaleX(size));
			assertEquals(size, MANAGER.scaleY(size));
			assertEquals(size, MANAGER.unscaleX(size), 0);
			assertEquals(size, MANAGER.unscaleY(size), 0);
		}

		CGRect r = new CGRect(10, 20, 100, 50);
		CGRect px = MANAGER.toScreenRect(r);
		assertEquals(10 * f, px.origin.x, 0);
		assertEquals(50 * f, px.size.height, 0);
		View v = new View(delegate);
		// setFrame takes a pixel rect while getFrame returns virtual units, so the round trip
		// gives back the original 10, 20, 100, 50.
		MANAGER.setFrame(v, px);
		assertEquals((int) (100 * f), v.getLayoutParams().width);
		CGRect back = MANAGER.getFrame(v);
		assertEquals(10f, back.origin.x, 0);
		assertEquals(20f, back.origin.y, 0);
		assertEquals(100f, back.size.width, 0);
		assertEquals(50f, back.size.height, 0);
	}

	@Test
	public void variablesAndConditionsResolveThroughAPageController() throws Exception {
		XController c = start().rootNavigator.currentController;
		Hashtable rec = Pages.plist("<dict><key>name</key><string>Ann</string><key>n</key><string>7</string>"
				+ "<key>sub</key><dict><key>x</key><string>y</string></dict>"
				+ "<key>items</key><array><dict><key>t</key><string>a</string></dict><dict><key>t</key><string>b</string></dict></array></dict>");
		// "@name" as a whole string is replaced by the value, "{@name}" is spliced into text,
		// "@sub" inside an array becomes the nested object itself, and unresolved references stay
		// as written.
		Hashtable tmpl = Pages.plist("<dict><key>a</key><string>@name</string><key>b</key><string>Hi {@name}, {@n}!</string>"
				+ "<key>c</key><array><string>@sub</string><string>@missing</string></array>"
				+ "<key>d</key><dict><key>e</key><string>{@missing} {@sub.x}</string></dict></dict>");
		Hashtable out = (Hashtable) c.applyAllVariables(tmpl, rec);
		assertEquals("Ann", out.get("a"));
		assertEquals("Hi Ann, 7!", out.get("b"));
		Object[] arr = (Object[]) out.get("c");
		// A whole-value reference inserts the record's own object, not a copy or its text.
		assertSame(rec.get("sub"), arr[0]);
		assertEquals("@missing", arr[1]);
		// "{@sub.x}" follows a dotted path into the nested dict, while "{@missing}" is left
		// literally.
		assertEquals("{@missing} y", ((Hashtable) out.get("d")).get("e"));
		// a deep copy: the template keeps its references
		assertEquals("@name", tmpl.get("a"));
		assertEquals("@sub", ((Object[]) tmpl.get("c"))[0]);
		assertEquals("{@missing} {@sub.x}", ((Hashtable) tmpl.get("d")).get("e"));

		// evaluateCondition answers the strings "YES" or "NO"; a bare " NO " is trimmed before it
		// is read.
		assertEquals("YES", c.evaluateCondition("YES", rec));
		assertEquals("NO", c.evaluateCondition(" NO ", rec));
		assertEquals("NO", c.evaluateCondition("@n > 10", rec)); // numbers: 7 < 10 (as text "7" > "10")
		assertEquals("YES", c.evaluateCondition("@n < 10", rec));
		assertEquals("YES", c.evaluateCondition("@n <= 7", rec));
		// Decimals compare numerically: 7 >= 7.5 is NO.
		assertEquals("NO", c.evaluateCondition("@n >= 7.5", rec));
		// Quotes around a literal are stripped, and both "@name" and "{@name}" resolve on the left
		// side.
		assertEquals("YES", c.evaluateCondition("@name == 'Ann'", rec));
		assertEquals("NO", c.evaluateCondition("{@name} != Ann", rec));
		assertEquals("YES", c.evaluateCondition("Ann < Bob", rec));
		Hashtable p = new Hashtable();
		// A dict with no "condition" key tests false; with one, the condition resolves against
		// that same dict, here n = 3.
		assertFalse(c.testCondition(p));
		p.put("n", "3");
		p.put("condition", "@n != 4");
		assertTrue(c.testCondition(p));
		p.put("condition", "@n == 4");
		assertFalse(c.testCondition(p));

		// a loop action: each item expands "{$t}" and "{$sequence}", its index
		ShadowToast.reset();
		Hashtable loop = Pages.plist("<dict><key>type</key><string>loop</string><key>iterator</key><string>@items</string>"
				+ "<key>eachAction</key><dict><key>type</key><string>alert</string><key>msg</key><string>{$t}{$sequence}</string></dict></dict>");
		((PROTO) c).processAction(c.act, loop, rec);
		// The loop posts its alerts, so the main looper must be idled before the toasts are
		// counted.
		Pages.idle(200);
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("a0"));
		assertEquals("b1", ShadowToast.getTextOfLatestToast());
		// With onMainThread NO the items run off the main thread; the longer idle leaves time for
		// both to finish in order, again ending with "b1".
		loop.put("onMainThread", "NO");
		((PROTO) c).processAction(c.act, loop, rec);
		Pages.idle(1000);
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals("b1", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void licenceStaysUnlicensedWithNoKey() throws Exception {
		DELEGATE delegate = start();
		assertFalse(MANAGER.licenceValid);
		assertNull(delegate.licenceCode);
		// For this file name the result is null whatever code is passed.
		assertNull(MANAGER.loadLicenceCode("usedFileList.txt", null));
		assertNull(MANAGER.loadLicenceCode("usedFileList.txt", "someCode"));
		// with data for the file, the expected code is derived from it, never the code given
		String expected = MANAGER.loadLicenceCode("home.xml", "home.xml");
		assertNotNull(expected);
		assertNotEquals("home.xml", expected);
		// The derived code does not depend on the code argument.
		assertEquals(expected, MANAGER.loadLicenceCode("home.xml", "someCode"));
	}
}
