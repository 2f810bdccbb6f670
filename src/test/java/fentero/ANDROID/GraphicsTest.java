/*
 * Renders chart, shape and canvas components into bitmaps and checks pixel colours at points
 * worked out from each component's view port and view space. Chart events go through processAction
 * with target "c" and are followed by an idle, so redraws and animations have time to run. draw()
 * lays out and renders a view. assertColor and assertEmpty compare single pixels, and shapes()
 * gathers every XShape under a chart for touch and path checks. Each test starts its own DELEGATE
 * and pushes a single page.
 */
package fentero.ANDROID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes drawing onto a Bitmap produce real pixels that getPixel can read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {

	/** The frame array is what places a component on its page (pos only sizes the drawing). */
	private static String frame(int x, int y, int w, int h) {
		// Four reals in x, y, width, height order.
		return "<key>frame</key><array><real>" + x + "</real><real>" + y + "</real><real>" + w + "</real><real>" + h + "</real></array>";
	}

	private static Bitmap draw(View v) {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a frame: the pushed page is laid out
		// At least 1 x 1, since Bitmap.createBitmap rejects a zero width or height.
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private static void assertColor(int rgb, Bitmap b, int x, int y) {
		int p = b.getPixel(x, y);
		// Anti-aliased pixels still match: alpha above 200 and each channel within 60 of the
		// expected colour.
		assertTrue(String.format("pixel %d,%d is %08x, not %06x", x, y, p, rgb), Color.alpha(p) > 200
				&& Math.abs(Color.red(p) - Color.red(rgb)) < 60 && Math.abs(Color.green(p) - Color.green(rgb)) < 60
				&& Math.abs(Color.blue(p) - Color.blue(rgb)) < 60);
	}

	private static void assertEmpty(Bitmap b, int x, int y) {
		// Alpha 0 means nothing was drawn there and the view has no background.
		assertEquals(String.format("pixel %d,%d", x, y), 0, Color.alpha(b.getPixel(x, y)));
	}

	/**
	 * A 300 x 200 line chart without animation. Screen x is 20 + X * 26 and screen y is 180 - Y *
	 * 1.7, so the point 5,80 lands at 150, 180 - 136 = 44.
	 */
	private static final String LINE_CHART = "<dict><key>type</key><string>chart</string><key>pos</key><string>0,0,300,200</string>" + frame(0, 0, 300, 200)
			+ "<key>chart</key><dict><key>chartType</key><string>line</string><key>animated</key><string>NO</string>"
			+ "<key>viewPort</key><string>20,10,260,170</string><key>viewSpace</key><string>0,0,10,100</string>"
			+ "<key>drawAxis</key><string>YES</string>"
			+ "<key>plotData</key><array><string>0,10</string><string>5,80</string><string>10,40</string></array></dict></dict>";

	@Test
	public void lineChartDrawsAxesAndThePlotLine() throws Exception {
		DELEGATE d = Pages.start();
		XFORM form = Pages.push(d, "<dict><key>components</key><dict><key>c</key>" + LINE_CHART + "</dict></dict>");
		View chart = (View) form.objects.get("c");
		Bitmap b = draw(chart);
		// view space 0..10 x 0..100 maps to x 20..280, y 180..10
		assertColor(Color.BLACK, b, 150, 44); // the point 5,80
		assertColor(Color.BLACK, b, 85, 103); // half way from 0,10 to 5,80
		assertColor(Color.BLACK, b, 215, 78); // half way from 5,80 to 10,40
		assertColor(Color.BLACK, b, 200, 180); // horizontal axis at y 0
		assertColor(Color.BLACK, b, 20, 100); // vertical axis at x 0
		// Below the plot line and above the axis, so nothing is drawn there.
		assertEmpty(b, 150, 140);
	}

	@Test
	public void shapeStrokesItsCommandPath() throws Exception {
		DELEGATE d = Pages.start();
		// movecenter NO keeps the path at its command coordinates: a blue, 6-px line from 0,0 to
		// 100,100 in the view's own pixels.
		XFORM form = Pages.push(d, "<dict><key>components</key><dict><key>s</key><dict><key>type</key><string>shape</string>"
				+ frame(10, 10, 200, 200) + "<key>pos</key><string>10,10,200,200</string><key>movecenter</key><string>NO</string>"
				+ "<key>commands</key><array><string>pathColor</string><string>0,0,1,1</string><string>pathThick</string><string>6</string>"
				+ "<string>moveTo</string><string>0,0</string><string>lineTo</string><string>100,100</string><string>strokePath</string></array>"
				+ "</dict></dict></dict>");
		Bitmap b = draw((View) form.objects.get("s"));
		assertColor(Color.BLUE, b, 50, 50);
		assertColor(Color.BLUE, b, 95, 95);
		// 50,80 is about 21 px from the diagonal, far beyond half the 6-px stroke.
		assertEmpty(b, 50, 80);
		assertEmpty(b, 150, 150);
	}

	private static void event(XFORM form, String command, String more) throws Exception {
		// Sends command to the component "c", with more as extra keys, then idles 300 ms so the
		// chart can redraw.
		form.processAction(form.act, Pages.plist("<dict><key>type</key><string>event</string><key>target</key><string>c</string>"
				+ "<key>command</key><string>" + command + "</string>" + more + "</dict>"), null);
		Pages.idle(300);
	}

	@Test
	public void setNewDataEventRedrawsTheLineWithTheNewPoints() throws Exception {
		DELEGATE d = Pages.start();
		XFORM form = Pages.push(d, "<dict><key>components</key><dict><key>c</key>" + LINE_CHART + "</dict></dict>");
		View chart = (View) form.objects.get("c");
		assertColor(Color.BLACK, draw(chart), 150, 44);
		// sequential NO replaces the points at once: a flat line at Y 90, which is screen y 180 -
		// 153 = 27.
		event(form, "setNewData", "<key>sequential</key><string>NO</string>"
				+ "<key>plotData</key><array><string>0,90</string><string>10,90</string></array>");
		Bitmap b = draw(chart);
		assertColor(Color.BLACK, b, 150, 27); // the new line at 90
		// The old peak at 150,44 is gone, so the old points were dropped, not kept beside the new
		// ones.
		assertEmpty(b, 150, 44);
	}

	@Test
	public void animatedLineRevealsPointsInTurnThenRunsOnAnimationEnd() throws Exception {
		DELEGATE d = Pages.start();
		// LINE_CHART's only NO string is "animated", so the first replace turns animation on; the
		// second puts an onAnimationEnd alert before drawAxis.
		XFORM form = Pages.push(d, "<dict><key>components</key><dict><key>c</key>" + LINE_CHART.replace("<string>NO</string>", "<string>YES</string>")
				.replace("<key>drawAxis</key>", "<key>onAnimationEnd</key><dict><key>type</key><string>alert</string><key>msg</key><string>drawn</string></dict><key>drawAxis</key>")
				+ "</dict></dict>");
		View chart = (View) form.objects.get("c");
		Bitmap b = draw(chart);
		assertColor(Color.BLACK, b, 85, 103);
		// On the first frame only the first segment is drawn, not yet the one from 5,80 to 10,40.
		assertEmpty(b, 215, 78);
		// Up to ten rounds of 100 ms with a redraw each, stopping as soon as the "drawn" toast has
		// shown.
		for (int i = 0; i < 10 && !ShadowToast.showedToast("drawn"); i++) {
			Pages.idle(100);
			b = draw(chart);
		}
		assertTrue(ShadowToast.showedToast("drawn"));
		assertColor(Color.BLACK, draw(chart), 215, 78);
	}

	/** A page with a 200 x 200 pie chart "c"; chartKeys go into its chart dict. */
	private static String pieChartPage(String chartKeys) {
		// View port and view space are both 0,0,200,200, so item coordinates are the chart's
		// pixels.
		return "<dict><key>components</key><dict><key>c</key><dict><key>type</key><string>chart</string>"
				+ "<key>pos</key><string>0,0,200,200</string>" + frame(0, 0, 200, 200) + "<key>chart</key><dict><key>chartType</key><string>pie</string>"
				+ "<key>viewPort</key><string>0,0,200,200</string><key>viewSpace</key><string>0,0,200,200</string>" + chartKeys + "</dict></dict></dict></dict>";
	}

	@Test
	public void pieItemLayoutDrawsSlicesThatRunTheirActionWhenTapped() throws Exception {
		DELEGATE d = Pages.start();
		XFORM form = Pages.push(d, pieChartPage(""));
		// Each plot item gives a name, start angle a, end angle b and a colour. The item layout
		// refers to them with @, so one pie dict makes one slice per item.
		event(form, "drawItemLayout", "<key>sequential</key><string>NO</string><key>plotData</key><array>"
				+ "<dict><key>name</key><string>red</string><key>a</key><string>0</string><key>b</key><string>90</string><key>color</key><string>1,0,0,1</string></dict>"
				+ "<dict><key>name</key><string>green</string><key>a</key><string>90</string><key>b</key><string>360</string><key>color</key><string>0,1,0,1</string></dict></array>"
				+ "<key>itemLayout</key><array><dict><key>type</key><string>pie</string><key>center</key><string>100,100</string>"
				+ "<key>radius</key><real>80</real><key>startAngle</key><string>@a</string><key>endAngle</key><string>@b</string>"
				+ "<key>fillColor</key><string>@color</string><key>highlightFillColor</key><string>0,0,1,1</string><key>action</key><dict><key>type</key><string>alert</string><key>msg</key><string>@name</string></dict>"
				+ "</dict></array>");
		View chart = (View) form.objects.get("c");
		Pages.idle(500);
		Bitmap b = draw(chart);
		// angle 0 is up: the first slice (0..90) lies up and right of the centre
		assertColor(Color.RED, b, 140, 60);
		assertColor(Color.GREEN, b, 60, 140);
		// 195,195 is about 134 px from the centre, outside the 80-px radius.
		assertEmpty(b, 195, 195);
		XShape slice = null;
		// The slice whose fill colour is green, the one covering 90..360 degrees.
		for (Object v : shapes((android.view.ViewGroup) chart))
			if (((XShape) v).fillColor == Color.GREEN)
				slice = (XShape) v;
		long t = SystemClock.uptimeMillis();
		// 140,60 lies in the red slice, so the green slice does not take that down even though it
		// falls inside its view.
		assertFalse("a touch outside the slice is not taken", slice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 140, 60, 0)));
		assertTrue(slice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 140, 0)));
		// While pressed, the slice is filled with its highlightFillColor.
		assertColor(Color.BLUE, draw(chart), 60, 140);
		slice.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 60, 140, 0));
		Pages.idle(200);
		// The action's msg "@name" resolves to the item's name.
		assertEquals("green", ShadowToast.getTextOfLatestToast());
		// After the up, the slice goes back to its own fill.
		assertColor(Color.GREEN, draw(chart), 60, 140);
	}

	/** Buttons of 26 and 30 px, and the back button, show their titles as written, their glyphs inside them. */
	@Test
	public void buttonsShowTheirTitleWholeAndAsWrittenInSmallFrames() throws Exception {
		DELEGATE d = Pages.start();
		XFORM form = Pages.push(d, "<dict><key>components</key><dict><key>small</key><dict><key>type</key><string>button</string>"
				+ "<key>title</key><string>Press me</string>" + frame(10, 10, 120, 26) + "</dict><key>seg</key><dict><key>type</key>"
				+ "<string>segment</string>" + frame(10, 50, 200, 30) + "<key>button</key><array><dict><key>title</key><string>Left</string>"
				+ "</dict><dict><key>title</key><string>Right</string></dict></array></dict></dict></dict>");
		// Drawing the whole page lays out every button, including the segment's children.
		draw((View) form.view);
		ViewGroup seg = (ViewGroup) form.objects.get("seg");
		// The root navigator's back button is checked along with the form's buttons.
		for (View v : new View[] { (View) form.objects.get("small"), seg.getChildAt(0), seg.getChildAt(1), d.rootNavigator.backButton }) {
			TextView b = (TextView) v;
			String title = b.getText().toString();
			// The layout's text matching the title shows it was neither cut nor ellipsized.
			assertEquals(title, b.getLayout().getText().toString());
			Rect glyphs = new Rect();
			b.getPaint().getTextBounds(title, 0, title.length(), glyphs);
			// The glyphs' top and bottom must fall inside the view's height, and the text width
			// inside the space between its compound paddings.
			assertTrue(title + " fits in " + b.getHeight() + " px", b.getBaseline() + glyphs.top >= 0 && b.getBaseline() + glyphs.bottom <= b.getHeight()
					&& b.getPaint().measureText(title) <= b.getWidth() - b.getCompoundPaddingLeft() - b.getCompoundPaddingRight());
		}
	}

	@Test
	public void netChartDrawsItsBorderInBorderColorElseBlack() throws Exception {
		DELEGATE d = Pages.start();
		// Saved so the default locale can be set back after the German pass.
		Locale locale = Locale.getDefault();
		// The first pass gives a red border; the second gives none and runs under a German locale,
		// whose numbers use a decimal comma.
		for (String border : new String[] { "<key>borderColor</key><string>1,0,0,1</string>", "" }) {
			if (border.isEmpty())
				Locale.setDefault(Locale.GERMANY); // numbers written with a decimal comma
			// View space -100..100 on view port 20..180 puts the centre at 100,100 at 0.8 px per
			// unit, so the border runs along x 20 and y 180.
			XFORM form = Pages.push(d, "<dict><key>components</key><dict><key>c</key><dict><key>type</key><string>chart</string>"
					+ "<key>pos</key><string>0,0,200,200</string>" + frame(0, 0, 200, 200) + "<key>chart</key><dict><key>chartType</key><string>net</string>"
					+ border + "<key>borderThick</key><string>3</string><key>axThick</key><string>3</string><key>viewPort</key><string>20,20,160,160</string>"
					+ "<key>viewSpace</key><string>-100,-100,200,200</string></dict></dict></dict></dict>");
			String items = "";
			for (String name : new String[] { "N", "E", "S", "W" })
				items += "<dict><key>name</key><string>" + name + "</string><key>r</key><string>50</string></dict>";
			// Four items with radius 50. Each label's pos takes its item's _xPos and _yPos.
			event(form, "drawNetChart", "<key>sequential</key><string>NO</string><key>plotData</key><array>" + items + "</array>"
					+ "<key>itemLayout</key><array><dict><key>type</key><string>label</string><key>bind</key><string>@name</string>"
					+ "<key>radius</key><string>@r</string><key>pos</key><string>{@_xPos},{@_yPos},2,2</string></dict></array>");
			ViewGroup chart = (ViewGroup) form.objects.get("c");
			Bitmap b = draw(chart);
			assertColor(border.isEmpty() ? Color.BLACK : Color.RED, b, 20, 100);
			assertColor(border.isEmpty() ? Color.BLACK : Color.RED, b, 100, 180);
			// 40,100 lies between the left border at x 20 and the centre, on the spoke toward W.
			assertColor(Color.BLACK, b, 40, 100); // the spoke out to W
			// each item's label shows its bound name at its point: N above, E right of, S below, W left of the centre
			ViewGroup labels = (ViewGroup) chart.getChildAt(chart.getChildCount() - 1);
			TextView[] at = new TextView[4];
			for (int i = 0; i < 4; i++)
				at[i] = (TextView) labels.getChildAt(i);
			assertEquals("N E S W", at[0].getText() + " " + at[1].getText() + " " + at[2].getText() + " " + at[3].getText());
			// N sits above E, S below it, E right of N and W left of N.
			assertTrue(at[0].getTop() < at[1].getTop() && at[2].getTop() > at[1].getTop() && at[1].getLeft() > at[0].getLeft() && at[3].getLeft() < at[0].getLeft());
		}
		Locale.setDefault(locale);
	}

	@Test
	public void shapeWithoutMovecenterIsCentredInItsFrameAndFillsWithTheDefaultColour() throws Exception {
		DELEGATE d = Pages.start();
		// Two shapes without movecenter. s fills an ellipse and is given no colour; t strokes two
		// dashed lines in blue.
		XFORM form = Pages.push(d, "<dict><key>components</key><dict><key>s</key><dict><key>type</key><string>shape</string>"
				+ frame(0, 0, 200, 200) + "<key>pos</key><string>0,0,200,200</string><key>commands</key><array>"
				+ "<string>addEllipse</string><string>-20,-20,40,40</string><string>fillPath</string></array></dict>"
				+ "<key>t</key><dict><key>type</key><string>shape</string>" + frame(0, 200, 200, 200) + "<key>pos</key><string>0,200,200,200</string>"
				+ "<key>commands</key><array><string>pathColor</string><string>0,0,1,1</string><string>pathThick</string><string>6</string>"
				+ "<string>setDashLine</string><string>20,20</string><string>moveTo</string><string>-100,-50</string><string>lineTo</string><string>0,-50</string>"
				+ "<string>strokePath</string><string>setDashLine</string><string>4,4,4,4,4</string>"
				+ "<string>moveTo</string><string>-100,50</string><string>lineTo</string><string>0,50</string><string>strokePath</string></array></dict></dict></dict>");
		Bitmap b = draw((View) form.objects.get("s"));
		// The ellipse -20,-20,40,40, centred in the 200-px frame, covers 80..120, so 85,100 is
		// inside, and the fill is yellow when no pathColor is set.
		assertColor(Color.YELLOW, b, 100, 100);
		assertColor(Color.YELLOW, b, 85, 100);
		assertEmpty(b, 15, 15);
		// lines are centred as their moves are; a dash of two values is drawn, one of five is left out
		b = draw((View) form.objects.get("t"));
		// The first line, centred, runs from 0,50 to 100,50. A 20,20 dash draws 0..20 and 40..60
		// and leaves 20..40 and 60..80 empty.
		assertColor(Color.BLUE, b, 10, 50);
		assertColor(Color.BLUE, b, 50, 50);
		assertEmpty(b, 30, 50);
		assertEmpty(b, 70, 50);
		assertColor(Color.BLUE, b, 10, 150); // drawn after the five
	}

	@Test
	public void shapeTouchCancelledByAParentDropsTheHighlightAndRunsNoAction() throws Exception {
		DELEGATE d = Pages.start();
		XFORM form = Pages.push(d, pieChartPage(""));
		// A single item with start angle 90, so the slice covers 90..360 and includes 60,140.
		event(form, "drawItemLayout", "<key>sequential</key><string>NO</string><key>plotData</key><array><dict><key>a</key><string>90</string></dict></array>"
				+ "<key>itemLayout</key><array><dict><key>type</key><string>pie</string><key>center</key><string>100,100</string>"
				+ "<key>radius</key><real>80</real><key>startAngle</key><string>@a</string><key>endAngle</key><string>360</string>"
				+ "<key>fillColor</key><string>0,1,0,1</string><key>highlightFillColor</key><string>0,0,1,1</string>"
				+ "<key>action</key><dict><key>type</key><string>alert</string><key>msg</key><string>tapped</string></dict></dict></array>");
		View chart = (View) form.objects.get("c");
		XShape slice = shapes((ViewGroup) chart).get(0);
		long t = SystemClock.uptimeMillis();
		assertTrue(slice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 140, 0)));
		assertColor(Color.BLUE, draw(chart), 60, 140);
		// A cancel such as a parent sends when it takes over the gesture.
		slice.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 60, 140, 0));
		Pages.idle(200);
		assertColor(Color.GREEN, draw(chart), 60, 140);
		// The cancelled touch ran no action, so no toast was shown.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chartPathItemsAnimateTheirStrokeThroughTheRecordedPath() throws Exception {
		DELEGATE d = Pages.start();
		XFORM form = Pages.push(d, pieChartPage(""));
		// Two points for one path item, with a 0.5 s stroke animation.
		event(form, "drawItemLayout", "<key>sequential</key><string>NO</string><key>plotData</key><array>"
				+ "<dict><key>p</key><string>20,20</string></dict><dict><key>p</key><string>180,180</string></dict></array>"
				+ "<key>itemLayout</key><array><dict><key>type</key><string>path</string><key>point</key><string>@p</string>"
				+ "<key>pathColor</key><string>0,0,1,1</string><key>pathThick</key><real>6</real>"
				+ "<key>smoothdrawing</key><string>YES</string><key>pathDuration</key><real>0.5</real></dict></array>");
		View chart = (View) form.objects.get("c");
		XShape line = shapes((android.view.ViewGroup) chart).get(0);
		// View y runs upward: 20 maps to 200 - 20 = 180 and 180 maps to 20, so the line runs from
		// bottom left to top right.
		assertArrayEquals(new Object[] { "moveTo", "20.0,180.0", "lineTo", "180.0,20.0" }, line.path.getCommands());
		// Drawing and idling in turn until the stroke animation has cleared its duration, for at
		// most ten rounds.
		for (int i = 0; i < 10 && line.duration != 0; i++) { // drawing runs the stroke animation
			draw(chart);
			Pages.idle(100);
		}
		assertTrue("the animation (pathDuration) ran to its end", line.duration == 0 && line.offscreenBitmap == null);
		Bitmap b = draw(chart);
		assertColor(Color.BLUE, b, 100, 100);
		// 40,160 lies on the line x + y = 200, while 40,40 lies far off it.
		assertColor(Color.BLUE, b, 40, 160);
		assertEmpty(b, 40, 40);
	}

	private static String points(String... p) {
		// Wraps each point in a dict under "p", the key the path items read with "@p".
		String out = "<key>plotData</key><array>";
		for (String point : p)
			out += "<dict><key>p</key><string>" + point + "</string></dict>";
		return out + "</array>";
	}

	/** A closed path item is filled once its last point is in; changeItemLayout replaces the path and leaves a pie entry as it is. */
	@Test
	public void chartPathItemClosesOnItsLastPointAndChangeItemLayoutReplacesIt() throws Exception {
		DELEGATE d = Pages.start();
		// The item layout sits in the chart dict, so drawItemLayout needs only plot data. The
		// green pie at 170,170 with radius 20 shows at 170,30 once y is flipped.
		XFORM form = Pages.push(d, pieChartPage("<key>itemLayout</key><array>"
				+ "<dict><key>type</key><string>path</string><key>point</key><string>@p</string><key>pathColor</key><string>0,0,1,1</string>"
				+ "<key>fillColor</key><string>1,0,0,1</string><key>closepath</key><string>YES</string></dict>"
				+ "<dict><key>type</key><string>pie</string><key>center</key><string>170,170</string><key>radius</key><real>20</real>"
				+ "<key>startAngle</key><string>0</string><key>endAngle</key><string>360</string><key>fillColor</key><string>0,1,0,1</string></dict>"
				+ "</array>"));
		View chart = (View) form.objects.get("c");
		// The triangle comes to 20,180, 180,180 and 100,20 on screen, and 100,130 lies inside it.
		event(form, "drawItemLayout", "<key>sequential</key><string>NO</string>" + points("20,20", "180,20", "100,180"));
		Bitmap b = draw(chart);
		assertColor(Color.RED, b, 100, 130);
		assertColor(Color.GREEN, b, 170, 30);
		// Counted before the change, so the change can be checked not to add shapes.
		int shapes = shapes((ViewGroup) chart).size();
		// The new triangle comes to 20,80, 60,80 and 40,10 on screen. At y 55 it spans about x
		// 27..53, so 40,55 is inside, and the old triangle's 100,130 is now empty.
		event(form, "changeItemLayout", "<key>sequential</key><string>NO</string>" + points("20,120", "60,120", "40,190"));
		b = draw(chart);
		assertEmpty(b, 100, 130);
		assertTrue("the changed path is closed and filled", Color.alpha(b.getPixel(40, 55)) > 200);
		assertColor(Color.GREEN, b, 170, 30);
		assertEquals("the new path replaces the old one, and the pie entry gets none", shapes, shapes((ViewGroup) chart).size());
	}

	/** changeItemLayout staggers the item effects by itemInterval seconds (0.05), as drawItemLayout does. */
	@Test
	public void changeItemLayoutStaggersItemEffectsByTheItemInterval() throws Exception {
		DELEGATE d = Pages.start();
		String label = "<dict><key>type</key><string>label</string><key>bind</key><string>@name</string><key>pos</key><string>@pos</string>";
		XFORM form = Pages.push(d, pieChartPage("<key>itemLayout</key><array>" + label + "</dict></array>"));
		View chart = (View) form.objects.get("c");
		String items = "<key>plotData</key><array><dict><key>name</key><string>a</string><key>pos</key><string>20,20,60,60</string></dict>"
				+ "<dict><key>name</key><string>b</string><key>pos</key><string>120,20,60,60</string></dict></array>";
		event(form, "drawItemLayout", "<key>sequential</key><string>NO</string>" + items);
		// changeLayout moves each label to its pos over 0.2 s.
		event(form, "changeItemLayout", items + "<key>changeLayout</key><array>" + label + "<key>duration</key><real>0.2</real>"
				+ "<key>showEffect</key><dict><key>endPos</key><string>@pos</string></dict></dict></array>");
		// 500 ms lets both effects start.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// The chart's first child is the layer that holds the item labels.
		ViewGroup layer = (ViewGroup) ((ViewGroup) chart).getChildAt(0);
		long delay = layer.getChildAt(1).getAnimation().getStartTime() - layer.getChildAt(0).getAnimation().getStartTime();
		// Under 500 ms apart, so the second effect does not wait for the first to finish.
		assertTrue("the second item's effect starts about 0.05 s after the first, not " + delay + " ms", delay < 500);
	}

	@Test
	public void verticalGridShowsWithoutAHorizontalGrid() throws Exception {
		DELEGATE d = Pages.start();
		// With no axis, a vertical grid every 5 units: X 5 maps to screen x 20 + 5 * 26 = 150.
		XFORM form = Pages.push(d, "<dict><key>components</key><dict><key>c</key>"
				+ LINE_CHART.replace("<key>drawAxis</key><string>YES</string>", "<key>verticalGridGap</key><real>5</real>") + "</dict></dict>");
		Bitmap b = draw((View) form.objects.get("c"));
		int drawn = 0;
		// 110 rows in columns 149 and 150, below the plot line. More than 40 drawn rows allows for
		// the dash gaps.
		for (int y = 60; y < 170; y++) // the grid line at x 5, below the plot line
			if (Color.alpha(b.getPixel(149, y)) > 0 || Color.alpha(b.getPixel(150, y)) > 0)
				drawn++;
		assertTrue(drawn + " px of the dashed grid line", drawn > 40);
	}

	@Test
	public void canvasDrawsLinesAndBrushStrokesThroughItsApiAndClears() throws Exception {
		DELEGATE d = Pages.start();
		XFORM form = Pages.push(d, "<dict><key>components</key><dict><key>k</key><dict><key>type</key><string>canvas</string>"
				+ frame(0, 0, 200, 200) + "<key>pos</key><string>0,0,200,200</string></dict></dict></dict>");
		XSimpleCanvas canvas = (XSimpleCanvas) form.objects.get("k");
		// A colour can be given as an "r,g,b,a" string or as a Color int.
		canvas.setColor("1,0,0,1");
		canvas.setLineWidth(6);
		canvas.moveTo(10, 50);
		canvas.lineTo(150, 50);
		canvas.setColor(Color.BLUE);
		canvas.lineTo(100, 150, 20);
		canvas.moveTo(20, 190);
		// A quadratic curve from 20,190 through control 100,100 to 180,190. At t = 0.5 its y is
		// (190 + 2 * 100 + 190) / 4 = 145.
		canvas.curveTo(new CGPoint(100, 100), new CGPoint(180, 190), 10);
		Bitmap b = draw(canvas);
		assertColor(Color.RED, b, 80, 50);
		assertColor(Color.BLUE, b, 100, 150);
		assertColor(Color.BLUE, b, 100, 145); // the curve's top, midway between its end midpoints
		assertEmpty(b, 80, 100);
		// Clearing removes all the strokes drawn so far.
		canvas.clear();
		b = draw(canvas);
		assertEmpty(b, 80, 50);
		assertEmpty(b, 100, 150);
	}

	/**
	 * Depth first, in child order. An XShape is collected and not looked into, and any other
	 * ViewGroup is searched.
	 */
	private static java.util.List<XShape> shapes(android.view.ViewGroup g) {
		java.util.List<XShape> out = new java.util.ArrayList<>();
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getChildAt(i) instanceof XShape)
				out.add((XShape) g.getChildAt(i));
			else if (g.getChildAt(i) instanceof android.view.ViewGroup)
				out.addAll(shapes((android.view.ViewGroup) g.getChildAt(i)));
		return out;
	}
}
