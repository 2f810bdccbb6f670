/*
 * Builds pages from plist XML strings, shows them through Pages.push or the local push, and checks
 * what the components become and how they behave. The tests cover the view class each component
 * type gets, bound record values, field input flags, event actions that add, move, restack and
 * remove views, touch gestures, webview loading and segment and switch values. The static row
 * counter is shared by every component that c() builds. Each test sets row back to 0 before it
 * builds a page. Alert actions are read back as toasts through toast(), which resets the toast
 * shadow so each check sees only new toasts.
 */
package fentero.ANDROID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric runs the Android views on the JVM. Time on the main looper moves on only through
 * Pages.idle or the looper shadow, so the tests idle after anything that posts work.
 */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

	/** A calling app's adapter: its view is what "customview"/unknown types with "class" show. */
	public static class NoteAdapter extends XAdapter {
		/**
		 * Created in initWithDict and handed out by getView, so it stays null until the form has
		 * called initWithDict.
		 */
		TextView view;

		@Override
		public void initWithDict(Context c, Hashtable dict, PROTO p) {
			view = new TextView(c);
			view.setText("note");
		}

		@Override
		public View getView() {
			return view;
		}
	}

	/**
	 * Counts the components c() has framed, so each one gets its own row on the page; it is static
	 * and shared by every test, which is why each test resets it to 0.
	 */
	private static int row;

	/** One component dict under key name, framed in its own row. */
	private static String c(String name, String type, String keys) {
		// Row 0 gives y 5, row 1 gives y 35 and row 2 gives y 65, so 25-px components are 5 px
		// apart; the frame array and the "pos" string carry the same rectangle.
		int y = 5 + 30 * row++;
		return "<key>" + name + "</key><dict><key>type</key><string>" + type + "</string>"
				+ "<key>frame</key><array><real>0</real><real>" + y + "</real><real>300</real><real>25</real></array>"
				+ s("pos", "0," + y + ",300,25")
				+ keys + "</dict>";
	}

	/**
	 * One plist key with a string value, the building block of every dict in these tests.
	 */
	private static String s(String k, String v) {
		return "<key>" + k + "</key><string>" + v + "</string>";
	}

	/** Every type buildLayout makes but "layout", which inflates an app layout resource (the app ships none). */
	@Test
	public void formShowsEveryComponentType() throws Exception {
		DELEGATE d = Pages.start();
		row = 0;
		// One page holding a single label, used both by "scroll" and by "scroll2".
		String panel = "<dict><key>components</key><dict>" + c("inner", "label", s("title", "in")) + "</dict></dict>";
		// Two button dicts with titles and values; radio and segment each use them, which is why
		// both are expected to have 2 children.
		String ab = "<key>button</key><array><dict>" + s("title", "A") + s("value", "a")
				+ "</dict><dict>" + s("title", "B") + s("value", "b") + "</dict></array>";
		// "scroll" gets three pages of different kinds: the plain panel dict, a dict with "class"
		// XFORM and its own plistData, and a dict typed XPANEL.
		String page = "<dict>" + s("title", "All") + "<key>components</key><dict>"
				+ c("button", "button", s("title", "OK"))
				+ c("radio", "radiobutton", ab)
				+ c("switch", "switch", "") + c("switchplus", "switchplus", "")
				+ c("progress", "progressbar", "") + c("bislider", "bislider", "")
				+ c("volume", "volumeslider", "") + c("vslider", "verticalslider", "") + c("slider", "slider", "")
				+ c("scroll", "scroll", "<key>views</key><array>" + panel + "<dict>" + s("class", "XFORM")
						+ "<key>plistData</key><dict><key>components</key><dict>" + c("page2", "label", s("title", "two"))
						+ "</dict></dict></dict><dict>" + s("type", "XPANEL") + "<key>components</key><dict/></dict></array>")
				+ c("scroll2", "scroll2", "<key>views</key><array>" + panel + "</array>")
				+ c("check", "checkbox", "") + c("toolbar", "toolbar", "")
				+ c("segment", "segment", ab) + c("label", "label", s("title", "Name"))
				+ c("html", "html", s("title", "&lt;b&gt;bold&lt;/b&gt;"))
				+ c("xpanel", "XPANEL", "<key>components</key><dict>" + c("xin", "label", s("title", "x")) + "</dict>")
				+ c("panel", "panel", "<key>components</key><dict>" + c("pin", "label", s("title", "p")) + "</dict>")
				+ c("chart", "chart", "") + c("canvas", "canvas", "")
				+ c("textview", "textview", s("text", "multi")) + c("textfield", "textfield", s("text", "one"))
				+ c("search", "searchbar", "") + c("shape", "shape", "")
				+ c("spinner", "spinner", "<key>values</key><array><string>x</string><string>y</string></array>")
				+ c("custom", "customview", s("class", NoteAdapter.class.getName()))
				+ c("cover", "coverflow", "<key>images</key><array><string>icon</string><string>icon</string></array>")
				+ c("image", "image", s("image", "icon"))
				+ c("pinch", "pinchimage", s("image", "icon"))
				+ c("web", "webview", s("htmlbody", "&lt;p&gt;hi&lt;/p&gt;"))
				+ c("sub", "class", s("class", "XFORM") + "<key>plistData</key><dict><key>components</key><dict>"
						+ c("subl", "label", s("title", "sub")) + "</dict></dict>")
				+ c("other", "mine", s("class", NoteAdapter.class.getName()))
				+ c("lay", "layout", s("layoutName", "main"))
				+ "</dict></dict>";
		XFORM form = Pages.push(d, page);
		// Each pair is a name in form.objects and the class it must be a kind of. scroll, scroll2
		// and the "class" type are looked up under "scroll_pager", "scroll2_pager" and "sub_view",
		// because their plain names hold other objects: an array of page controllers and an
		// XController.
		String[][] expect = {
				{ "button", "XButton" }, { "radio", "RadioGroup" }, { "switch", "XSwitch" }, { "switchplus", "XSwitch" },
				{ "progress", "XProgressBar" }, { "bislider", "RangeSeekBar" }, { "volume", "XVolumeSlider" },
				{ "vslider", "XVerticalSlider" }, { "slider", "XSlider" }, { "scroll_pager", "XViewPager" },
				{ "scroll2_pager", "XViewFlipper" }, { "check", "ViewGroup" }, { "toolbar", "ViewGroup" },
				{ "segment", "XSegment" }, { "label", "XTextView" }, { "html", "XWebView" }, { "xpanel", "XAbsLayout" },
				{ "panel", "XAbsLayout" }, { "pin", "XTextView" }, { "chart", "XChartBase" },
				{ "canvas", "XSimpleCanvas" }, { "textview", "EditText" }, { "textfield", "XEditText" },
				{ "search", "XEditText" }, { "spinner", "XSpinner" }, { "shape", "XShape" }, { "custom", "TextView" },
				{ "cover", "XCoverFlow" }, { "image", "XAbsLayout" }, { "pinch", "ScaleImageView" },
				{ "web", "XWebView" }, { "sub_view", "XAbsLayout" }, { "other", "TextView" }, { "lay", "FrameLayout" } };
		// Failures are gathered into one string, so a single run names every component that is
		// wrong instead of stopping at the first.
		StringBuilder bad = new StringBuilder();
		for (String[] e : expect) {
			Object o = form.objects.get(e[0]);
			// First the type, then visibility and size. For a WebView the measured width also
			// counts, so a web view whose laid-out width reads 0 still passes if it has measured.
			if (!MANAGER.isKindOfClass(o, e[1]))
				bad.append(e[0]).append('=').append(o == null ? null : o.getClass().getName()).append("; ");
			else if (!((View) o).isShown() || Math.max(((View) o).getWidth(), o instanceof WebView ? ((View) o).getMeasuredWidth() : 0) == 0)
				bad.append(e[0]).append(" not laid out visible; ");
		}
		assertEquals("", bad.toString());
		assertTrue(((XAbsLayout) form.objects.get("xpanel")).componentViews.get("xin") instanceof XTextView);
		assertEquals("OK", ((TextView) form.objects.get("button")).getText().toString());
		assertEquals(2, ((ViewGroup) form.objects.get("radio")).getChildCount());
		// Index 1 is the page built from the XFORM class entry, whose own objects hold "page2".
		Object[] pages = (Object[]) form.objects.get("scroll");
		assertEquals(3, ((ViewGroup) form.objects.get("scroll_pager")).getChildCount());
		assertEquals("two", ((TextView) ((XController) pages[1]).objects.get("page2")).getText().toString());
		assertEquals(2, ((ViewGroup) form.objects.get("segment")).getChildCount());
		assertEquals(2, ((AdapterView) form.objects.get("spinner")).getCount());
		assertEquals(2, ((AdapterView) form.objects.get("cover")).getCount());
		// The title was written with &lt; and &gt; entities, and the loaded HTML must contain the
		// real <b> tags.
		assertTrue(shadowOf((WebView) form.objects.get("html")).getLastLoadDataWithBaseURL().data.contains("<b>bold</b>"));
		assertTrue(shadowOf((WebView) form.objects.get("web")).getLastLoadDataWithBaseURL().data.contains("<p>hi</p>"));
		// An "image" component is an XAbsLayout showing its image as background, while "pinch"
		// shows it in an ImageView that is its first child.
		assertNotNull(((View) form.objects.get("image")).getBackground());
		assertNotNull(((ImageView) ((ViewGroup) form.objects.get("pinch")).getChildAt(0)).getDrawable());
		assertEquals("sub", ((TextView) ((XController) form.objects.get("sub")).objects.get("subl")).getText().toString());
	}

	/**
	 * Like Pages.push, but it passes the record under "recorddata", so "bind" keys read from and
	 * write to that Hashtable. It pushes without animation and idles 300 ms so the page is laid
	 * out.
	 */
	private static XFORM push(DELEGATE d, String dict, Hashtable record) throws Exception {
		Hashtable args = new Hashtable();
		args.put("recorddata", record);
		XFORM form = new XFORM(d, Pages.plist(dict), args);
		d.rootNavigator.pushViewController(form, false);
		Pages.idle(300);
		return form;
	}

	private static void enter(View field) {
		// A full key press, down then up, as a keyboard's Enter would send it.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** The text of the toast an "alert" action without buttons shows, then forgets it. */
	private static String toast() throws Exception {
		// Idling first lets an alert that an action has posted reach the screen. The reset
		// afterwards makes a later call return null unless a new toast has shown.
		Pages.idle(300);
		String t = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return t;
	}

	@Test
	public void typingGoesToTheRecordAndEnterRunsTheFieldAction() throws Exception {
		DELEGATE d = Pages.start();
		row = 0;
		Hashtable record = new Hashtable();
		record.put("name", "Ann");
		// The message refers to the bound field, so the test can tell when its variables are
		// filled in.
		String alert = "<key>action</key><dict>" + s("type", "alert") + s("msg", "hello {@name}") + "</dict>";
		XFORM form = push(d, "<dict><key>components</key><dict>"
				+ c("name", "textfield", s("bind", "name") + s("outlet", "name") + alert)
				+ c("find", "searchbar", "<key>action</key><dict>" + s("type", "alert") + s("msg", "search") + "</dict>")
				+ c("note", "textview", "") + c("mail", "textfield", s("keyboardtype", "email")) + "</dict></dict>", record);
		EditText name = (EditText) form.objects.get("name");
		// The bound field starts with the record's value.
		assertEquals("Ann", name.getText().toString());
		assertTrue(name.requestFocus());
		// Typing writes straight back into the record under the "bind" key.
		name.setText("Kim");
		assertEquals("Kim", record.get("name"));
		enter(name);
		assertEquals("hello Ann", toast()); // variables were applied when the form was built

		int multi = InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		// A textfield is single-line, a textview multi-line; only the multi-line flag bit is
		// compared.
		assertEquals(0, name.getInputType() & multi);
		assertEquals(multi, ((EditText) form.objects.get("note")).getInputType() & multi);
		// keyboardtype "email" gives the text class with the email-address variation. Masking with
		// the class and variation masks ignores any other flag bits.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
				((EditText) form.objects.get("mail")).getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));

		EditText find = (EditText) form.objects.get("find");
		// A searchbar gets the search IME action and a drawable on its left.
		assertEquals(EditorInfo.IME_ACTION_SEARCH, find.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		assertNotNull(find.getCompoundDrawables()[0]);
		enter(find);
		assertEquals("search", toast());
	}

	@Test
	public void passwordFieldMasksCutsAtMaxLengthAndLockedFieldTakesNoFocus() throws Exception {
		DELEGATE d = Pages.start();
		// The file is written into the app's files directory before the form is built, so the memo
		// textview's "fileName" has something to load.
		FileWriter w = new FileWriter(new File(d.getFilesDir(), "memo.txt"));
		w.write("from file");
		w.close();
		row = 0;
		XFORM form = push(d, "<dict><key>components</key><dict>"
				+ c("pin", "textfield", s("mode", "password") + s("placeholder", "PIN") + "<key>maxlength</key><integer>4</integer>"
						+ "<key>maxlengthAction</key><dict>" + s("type", "alert") + s("msg", "too long") + "</dict>")
				+ c("fixed", "textfield", s("editable", "NO") + s("text", "read only"))
				+ c("memo", "textview", s("fileName", "memo.txt") + s("becomeFirstResponder", "YES")) + "</dict></dict>", new Hashtable());
		EditText pin = (EditText) form.objects.get("pin");
		assertEquals("PIN", pin.getHint().toString());
		assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
		// Six characters against a maxlength of 4 leave "1234", and the cut also runs
		// maxlengthAction.
		pin.setText("123456");
		assertEquals("1234", pin.getText().toString());
		assertEquals("too long", toast());
		EditText memo = (EditText) form.objects.get("memo");
		assertEquals("from file", memo.getText().toString());
		// "becomeFirstResponder" YES gives the memo focus once the page is shown.
		assertTrue(memo.isFocused());
		EditText fixed = (EditText) form.objects.get("fixed");
		assertEquals("read only", fixed.getText().toString());
		// editable NO makes the field refuse focus.
		assertFalse(fixed.requestFocus());
		enter(fixed); // a field without action has no key listener: nothing runs
		assertNull(toast());
	}

	@Test
	public void eventsAddComponentsToAPanelThenMoveAndRemoveThem() throws Exception {
		DELEGATE d = Pages.start();
		row = 0;
		// One label dict with its own frame of 0,0,100,20, reused for "extra", "one" and "two"
		// (with its title swapped).
		String label = "<dict>" + s("type", "label") + s("title", "New")
				+ "<key>frame</key><array><real>0</real><real>0</real><real>100</real><real>20</real></array></dict>";
		XFORM form = Pages.push(d, "<dict><key>components</key><dict>"
				+ c("box", "panel", "<key>components</key><dict/>")
				+ c("add", "button", s("title", "Add") + "<key>action</key><dict>" + s("type", "event") + s("command", "createcomponents")
						+ s("containerName", "box") + "<key>components</key><dict><key>extra</key>" + label + "</dict></dict>")
				+ c("move", "button", s("title", "Move") + "<key>action</key><dict>" + s("type", "event") + s("command", "transition")
						+ "<key>components</key><dict><key>extra</key><dict><key>effect</key><dict>" + s("endPos", "100,100,50,20")
						+ "<key>duration</key><real>0.1</real><key>onAnimationEnd</key><dict>" + s("type", "alert") + s("msg", "moved")
						+ "</dict></dict></dict></dict></dict>")
				+ c("drop", "button", s("title", "Drop") + "<key>action</key><dict>" + s("type", "event") + s("command", "transition")
						+ "<key>components</key><dict><key>extra</key><dict>" + s("hidden", "REMOVE") + "</dict></dict></dict>")
				+ c("box2", "panel", "<key>components</key><dict/>")
				+ c("add2", "button", s("title", "Add two") + "<key>action</key><dict>" + s("type", "event") + s("command", "createcomponents")
						+ s("containerName", "box2") + s("disableTouchEvent", "YES") + "<key>components</key><dict><key>one</key>"
						+ label + "<key>two</key>" + label.replace("New", "Two") + "</dict></dict>")
				+ "</dict></dict>");
		XAbsLayout box = (XAbsLayout) form.objects.get("box");
		((View) form.objects.get("add")).performClick();
		Pages.idle(200);
		// Components made by createcomponents are registered in form.objects under their dict
		// keys, like those built with the page.
		TextView extra = (TextView) form.objects.get("extra");
		assertEquals("New", extra.getText().toString());
		assertEquals(box, extra.getParent());
		// with touches off while they are built, the components still go into their panel
		((View) form.objects.get("add2")).performClick();
		Pages.idle(200);
		assertEquals(form.objects.get("box2"), ((View) form.objects.get("one")).getParent());
		assertEquals("Two", ((TextView) form.objects.get("two")).getText().toString());
		assertEquals(form.objects.get("box2"), ((View) form.objects.get("two")).getParent());

		((View) form.objects.get("move")).performClick();
		// 800 ms is well past the 0.1 s duration, so onAnimationEnd has run by the time the toast
		// is read.
		Pages.idle(800);
		assertEquals("moved", toast());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) extra.getLayoutParams();
		// Layout margins are in scaled pixels, so they are unscaled back to form units before they
		// are compared with the endPos of 100,100.
		assertEquals(100, Math.round(MANAGER.unscaleX(lp.leftMargin)));
		assertEquals(100, Math.round(MANAGER.unscaleY(lp.topMargin)));

		((View) form.objects.get("drop")).performClick();
		Pages.idle(200);
		// hidden REMOVE detaches the view and also drops its name from form.objects.
		assertNull(extra.getParent());
		assertNull(form.objects.get("extra"));

		// a row's components built with the earlier views take their places
		View one = (View) form.objects.get("one");
		Hashtable earlier = new Hashtable();
		earlier.put("one", one);
		// With "one" passed among the earlier views, the newly built "one" takes the old view's
		// place in box2, and the old view is left without a parent.
		Hashtable built = form.createIndexedComponents(d, (XLayout) form.view, Pages.plist("<dict><key>one</key>" + label + "</dict>"),
				null, new Hashtable(), earlier, 0, new Hashtable());
		assertEquals(form.objects.get("box2"), ((View) built.get("one")).getParent());
		assertNull(one.getParent());
	}

	private static void touch(View v, int action, float x, float y, long t) {
		// Every event uses down time 1000 and event time 1000 + t, so gestures are timed by t
		// alone. The event is recycled once it has been dispatched.
		MotionEvent e = MotionEvent.obtain(1000, 1000 + t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static String act(String type, String msg) {
		// An action dict under the given key whose alert shows msg, so each action that runs can
		// be read back as a toast.
		return "<key>" + type + "</key><dict>" + s("type", "alert") + s("msg", msg) + "</dict>";
	}

	@Test
	public void panelRunsTapAndSwipeActions() throws Exception {
		DELEGATE d = Pages.start();
		row = 0;
		// The panel is 320 x 300, large enough for every touch and swipe below, and its gesture
		// actions are added to its own dict.
		String box = "<key>box</key><dict>" + s("type", "panel") + "<key>components</key><dict/>"
				+ "<key>frame</key><array><real>0</real><real>0</real><real>320</real><real>300</real></array>";
		XFORM form = Pages.push(d, "<dict><key>components</key><dict>" + box + act("onTouchAction", "tap")
				+ act("leftSwipeEvent", "left") + act("rightSwipeEvent", "right") + act("upSwipeEvent", "up") + act("downSwipeEvent", "down")
				+ act("onLongPress", "long") + "</dict>"
				+ c("pic", "image", s("image", "icon") + act("onTouchAction", "picture")) + "</dict></dict>");
		View panel = (View) form.objects.get("box");
		touch(panel, MotionEvent.ACTION_DOWN, 100, 100, 0);
		// The finger moved 3 px and 4 px, 5 px in all, which still counts as a tap.
		touch(panel, MotionEvent.ACTION_UP, 103, 104, 50);
		assertEquals("tap", toast());
		touch(panel, MotionEvent.ACTION_DOWN, 100, 100, 0);
		touch(panel, MotionEvent.ACTION_UP, 130, 100, 50); // moved 30 px: no tap
		assertNull(toast());

		// Each row is start x, start y, end x, end y. The four swipes travel 240 px left, 240 px
		// right, 150 px up and 150 px down, each with a move halfway and one at the end before the
		// up.
		float[][] swipes = { { 280, 100, 40, 100 }, { 40, 100, 280, 100 }, { 100, 250, 100, 100 }, { 100, 100, 100, 250 } };
		String[] expect = { "left", "right", "up", "down" }; // up: the finger moves up the screen
		for (int i = 0; i < 4; i++) {
			float[] w = swipes[i];
			touch(panel, MotionEvent.ACTION_DOWN, w[0], w[1], 0);
			touch(panel, MotionEvent.ACTION_MOVE, (w[0] + w[2]) / 2, (w[1] + w[3]) / 2, 20);
			touch(panel, MotionEvent.ACTION_MOVE, w[2], w[3], 40);
			touch(panel, MotionEvent.ACTION_UP, w[2], w[3], 50);
			assertEquals(expect[i], toast());
		}
		touch(panel, MotionEvent.ACTION_DOWN, 100, 100, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the events are dated 1 s after boot
		assertEquals("long", toast());
		// Lifts the finger so the long press ends before the image is touched.
		touch(panel, MotionEvent.ACTION_UP, 100, 100, 1000);

		// through the page, as a finger reaches it: with only a tap action the image still takes the down
		View pic = (View) form.objects.get("pic");
		// The touches go to the page, in the page's coordinates, 5 px inside the image's top left
		// corner.
		ViewGroup page = (ViewGroup) pic.getParent();
		touch(page, MotionEvent.ACTION_DOWN, pic.getLeft() + 5, pic.getTop() + 5, 0);
		touch(page, MotionEvent.ACTION_UP, pic.getLeft() + 5, pic.getTop() + 5, 50);
		assertEquals("picture", toast());

		// a layout given actions but no controller takes the tap and runs nothing
		XAbsLayout loose = new XAbsLayout(d, Pages.plist("<dict>" + act("onTouchAction", "lost") + act("onTouchBegin", "begun") + "</dict>"));
		touch(loose, MotionEvent.ACTION_DOWN, 5, 5, 0);
		touch(loose, MotionEvent.ACTION_UP, 5, 5, 50);
		assertNull(toast());
	}

	/**
	 * The child index in the page; a higher index is drawn above a lower one.
	 */
	private static int at(ViewGroup page, XFORM form, String name) {
		return page.indexOfChild((View) form.objects.get(name));
	}

	private static void restack(XFORM form, String name, String key, String ref) throws Exception {
		// A transition event whose effect for one component names another component under key
		// (insertAbove or insertBelow). The idle lets the restacking take place.
		form.processAction(form.act, Pages.plist("<dict>" + s("type", "event") + s("command", "transition") + "<key>components</key><dict><key>"
				+ name + "</key><dict><key>effect</key><dict>" + s(key, ref) + "</dict></dict></dict></dict>"), null);
		Pages.idle(100);
	}

	@Test
	public void componentsAnchorByNameRestackNextToTheirReferenceAndAreReplacedFromAnyLayout() throws Exception {
		DELEGATE d = Pages.start();
		row = 0;
		XFORM form = Pages.push(d, "<dict><key>components</key><dict>" + c("w", "label", s("title", "W")) + c("x", "label", s("title", "X"))
				+ c("y", "label", s("title", "Y")) + c("z", "label", s("title", "Z") + "<key>relative</key><dict>" + s("below", "w") + "</dict>")
				+ "</dict></dict>");
		View w = (View) form.objects.get("w");
		// "relative" below w puts z's top at w's bottom, even though z's own frame row would place
		// it at y 95.
		assertEquals(w.getBottom(), ((View) form.objects.get("z")).getTop());

		ViewGroup page = (ViewGroup) w.getParent(); // stacked w, x, y, z from the bottom
		restack(form, "w", "insertAbove", "x");
		assertEquals(at(page, form, "x") + 1, at(page, form, "w")); // x, w, y, z
		restack(form, "z", "insertBelow", "w");
		assertEquals(at(page, form, "w") - 1, at(page, form, "z")); // x, z, w, y

		// a view on the screen outside the layout is not there to replace: the new one is added
		XAbsLayout other = new XAbsLayout(d);
		TextView fresh = new TextView(d);
		// w is not a child of other, so fresh is added to other and w keeps its place.
		other.replaceView(w, fresh, new Hashtable(), null);
		assertEquals(other, fresh.getParent());
		assertEquals(page, w.getParent());
	}

	@Test
	public void webviewsLoadAssetUrlBodyAndBoundPageAndRunScripts() throws Exception {
		DELEGATE d = Pages.start();
		row = 0;
		Hashtable record = new Hashtable();
		// A value with HTML and a percent sign that the "bound" webview should load untouched.
		record.put("page", "<i>100%</i>");
		XFORM form = push(d, "<dict><key>components</key><dict>"
				+ c("help", "webview", s("url", "/help.html"))
				+ c("body", "webview", s("htmlbody", "50% #1? a\\b"))
				+ c("remote", "webview", s("url", "http://127.0.0.1:9/p.html")) + c("named", "webview", s("url", "p.html"))
				+ c("secure", "webview", s("url", "https://127.0.0.1:9/s.html"))
				+ c("bound", "webview", s("bind", "page"))
				+ c("styled", "html", s("title", "Hi") + s("assetfont", "f.ttf") + s("fontsize", "20"))
				+ c("run", "button", s("title", "Run") + "<key>action</key><dict>" + s("onwebview", "help") + s("command", "go") + "</dict>")
				+ "</dict></dict>", record);
		// A path and a bare file name both load from the app's assets, while http and https URLs
		// load as given.
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) form.objects.get("help")).getLastLoadedUrl());
		assertEquals("http://127.0.0.1:9/p.html", shadowOf((WebView) form.objects.get("remote")).getLastLoadedUrl());
		assertEquals("https://127.0.0.1:9/s.html", shadowOf((WebView) form.objects.get("secure")).getLastLoadedUrl());
		assertEquals("file:///android_asset/p.html", shadowOf((WebView) form.objects.get("named")).getLastLoadedUrl());
		ShadowWebView.LoadDataWithBaseURL body = shadowOf((WebView) form.objects.get("body")).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/", body.baseUrl);
		assertEquals("50% #1? a\\b", body.data); // shown as written: this base URL decodes nothing
		// A bound webview loads the record value itself as its HTML.
		assertEquals("<i>100%</i>", shadowOf((WebView) form.objects.get("bound")).getLastLoadDataWithBaseURL().data);
		String html = shadowOf((WebView) form.objects.get("styled")).getLastLoadDataWithBaseURL().data;
		// assetfont and fontsize wrap the title in styled HTML: the font comes from url('f.ttf'),
		// the size is given in pt and the title sits in a span of class 'unicode'.
		assertTrue(html, html.contains("url('f.ttf')") && html.contains("font-size: 20pt") && html.contains("<span class='unicode'>Hi</span>"));

		((View) form.objects.get("run")).performClick();
		Pages.idle(300);
		// An action with "onwebview" evaluates script on the named webview, and the script carries
		// the command inside a plist string element.
		String js = shadowOf((WebView) form.objects.get("help")).getLastEvaluatedJavascript();
		assertTrue(js, js.startsWith("executeLanriniaScript(") && js.contains("<string>go<"));
	}

	@Test
	public void componentKeysHiddenDisabledBoundDefaultAndRepeatingScroll() throws Exception {
		DELEGATE d = Pages.start();
		row = 0;
		Hashtable record = new Hashtable();
		record.put("city", "Oslo");
		String panel = "<dict><key>components</key><dict/></dict>";
		XFORM form = push(d, "<dict><key>components</key><dict>"
				+ c("hid", "button", s("title", "H") + s("hidden", "YES"))
				+ c("off", "switch", s("enabled", "NO"))
				+ c("city", "label", s("bind", "city") + s("default", "none"))
				+ c("zip", "label", s("bind", "zip") + s("default", "none"))
				+ c("ring", "scroll", s("repeat", "YES") + "<key>views</key><array>" + panel + panel + "</array>")
				+ c("cust", "custom", s("title", "C") + s("bogus", "x"))
				+ c("wide", "panel", s("contentsize", "640,25") + s("scrollable", "NO") + "<key>components</key><dict>"
						+ c("far", "label", s("title", "far")) + "</dict>")
				+ "</dict></dict>", record);
		// hidden YES makes the view INVISIBLE, not GONE, so it keeps its place in the layout.
		assertEquals(View.INVISIBLE, ((View) form.objects.get("hid")).getVisibility());
		assertFalse(((View) form.objects.get("off")).isEnabled());
		assertEquals("Oslo", ((TextView) form.objects.get("city")).getText().toString());
		// No "zip" in the record, so the label shows its "default" value.
		assertEquals("none", ((TextView) form.objects.get("zip")).getText().toString());
		// repeat YES gives a scroll an infinite view pager.
		assertTrue(form.objects.get("ring_pager") instanceof XInfiniteViewPager);
		// A contentsize of 640 is wider than the 300-px frame, so the panel is wrapped in an
		// HScrollView, and scrollable NO clears that view's flag.
		HScrollView wide = (HScrollView) ((View) form.objects.get("wide")).getParent();
		assertFalse(wide.scrollable);
		assertEquals(wide.getParent(), form.view);
		assertEquals("far", ((TextView) form.objects.get("far")).getText().toString());
		assertNull(form.objects.get("cust")); // the default DELEGATE leaves "custom" as is: no such type
	}

	@Test
	public void transitionHidesAViewAndSwapsAnotherForItsSnapshot() throws Exception {
		DELEGATE d = Pages.start();
		row = 0;
		XFORM form = Pages.push(d, "<dict><key>components</key><dict>" + c("a", "label", s("title", "A"))
				+ c("b", "label", s("title", "B")) + "</dict></dict>");
		View a = (View) form.objects.get("a"), b = (View) form.objects.get("b");
		// Both components in one transition: a is hidden, and b is swapped for a snapshot of
		// itself.
		form.processAction(d, (Hashtable) Pages.plist("<dict>" + s("type", "event") + s("command", "transition")
				+ "<key>components</key><dict><key>a</key><dict>" + s("hidden", "YES") + "</dict><key>b</key><dict>"
				+ s("makeThumbnail", "REMOVE") + "</dict></dict></dict>"), null);
		assertEquals(View.INVISIBLE, a.getVisibility());
		assertNull(b.getParent());
		assertNull(form.objects.get("b"));
		// The snapshot is registered as "b_thumb" and added to the form's view in place of b.
		assertEquals(form.view, ((View) form.objects.get("b_thumb")).getParent());
	}

	@Test
	public void tappedSegmentAndSwitchStoreTheirValueAndRunTheirAction() throws Exception {
		DELEGATE d = Pages.start();
		row = 0;
		XFORM form = Pages.push(d, "<dict><key>components</key><dict>"
				+ c("seg", "segment", s("objectkey", "choice") + s("value", "a") + act("action", "segment")
						+ "<key>button</key><array><dict>" + s("title", "A") + s("value", "a") + "</dict><dict>"
						+ s("title", "B") + s("value", "b") + "</dict></array>")
				+ c("sw", "switch", s("objectkey", "shown") + act("action", "switched"))
				+ c("shown", "label", s("title", "?")) + "</dict></dict>");
		((ViewGroup) form.objects.get("seg")).getChildAt(1).performClick();
		// Tapping the second child stores that button's value under objectkey in form.data.
		assertEquals("b", form.data.get("choice"));
		assertEquals("segment", toast());
		View sw = (View) form.objects.get("sw");
		sw.performClick();
		// A switched-on switch writes "YES" into the component its objectkey names.
		assertEquals("YES", ((TextView) form.objects.get("shown")).getText().toString());
		assertEquals("switched", toast());
	}
}
