/*
 * Robolectric tests that drive an XLIST list page from start to finish. Each test writes plist
 * data files into the app's files directory, then pushes a page whose plist reads them. It lays
 * the list out at 480x800 and checks three things: the text of the drawn rows, the toasts that
 * alert actions raise, and each record's "rowSelected" value. Helpers build plist fragments
 * (labels, alerts, events), push the page through the home controller, tap rows and run actions.
 * Each test calls Pages.idle after any step that posts work, because rows and toasts appear only
 * after it. Data files are written before the page that reads them is pushed or refreshed.
 */
package fentero.ANDROID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner lets Android views run on the JVM, and ShadowToast records each toast
 * shown, so alert actions can be checked by their text.
 */
@RunWith(RobolectricTestRunner.class)
public class ListTest {

	/**
	 * Two records, apple then pear, that each carry only "name". Tests derive variants of this
	 * file with String.replace.
	 */
	private static final String FRUITS = "<dict><key>tabledata</key><array><dict><key>name</key><string>apple</string></dict>"
			+ "<dict><key>name</key><string>pear</string></dict></array></dict>";

	/**
	 * Page keys that read fruits.xml and draw each record with one label bound to "name". There is
	 * no rowHeight, and the heights test expects a layout without one to give rows 44 units tall.
	 */
	private static final String ROWS = "<key>dataProvider</key><dict><key>xmlData</key><string>fruits.xml</string></dict>"
			+ "<key>cellLayout</key><dict><key>name</key><dict><key>type</key><string>label</string><key>bind</key><string>name</string>"
			+ "<key>pos</key><string>10,0,300,44</string></dict></dict>";

	/**
	 * Wraps the dict in a plist header and writes it as UTF-8 to getFilesDir()/name. It overwrites
	 * any earlier file of that name, which the refresh test depends on.
	 */
	private static void file(DELEGATE d, String name, String dict) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(d.getFilesDir(), name))) {
			out.write(("<?xml version=\"1.0\"?><plist version=\"1.0\">" + dict + "</plist>").getBytes("UTF-8"));
		}
	}

	/** Pushes the page as a virtualactivity action of the home page with class XLIST. */
	private static XLIST pushList(DELEGATE d, String page) throws Exception {
		// The cast assumes the home page is still the current controller, so call this right after
		// Pages.start. The later cast to XLIST fails the test if the push has not made the list
		// current.
		PROTO home = (PROTO) d.rootNavigator.currentController;
		home.processAction(d, Pages.plist("<dict><key>type</key><string>virtualactivity</string><key>class</key><string>XLIST</string>"
				+ "<key>plistData</key>" + page + "</dict>"), null);
		// The wait gives the push time to finish before currentController is read.
		Pages.idle(1200);
		return (XLIST) d.rootNavigator.currentController;
	}

	/**
	 * Collects text depth-first in child order, so the list matches what is drawn from top to
	 * bottom. Views that are TextViews and also ViewGroups add their own text before their
	 * children's.
	 */
	private static void texts(View v, List<String> out) {
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * A ListView creates its row views only when laid out, so the measure and layout here are what
	 * give it children. Only rows that fit in the 800-pixel height are collected.
	 */
	private static List<String> rows(XLIST list) {
		ExpandableListView lv = list.dataViews[0];
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++)
			texts(lv.getChildAt(i), out);
		return out;
	}

	/** A second label bound to "price", which only apple's record has: the others show it empty. */
	private static final String PRICED = ROWS.replace("</dict></dict>", "</dict><key>price</key><dict><key>type</key><string>label</string>"
			+ "<key>bind</key><string>price</string><key>pos</key><string>200,0,100,44</string></dict></dict>");

	/**
	 * Only apple gets a price ("3"). Pear's price label therefore draws as an empty string, giving
	 * apple, 3, pear, "" in child order.
	 */
	@Test
	public void listFromDataFileDrawsOneCellPerRecord() throws Exception {
		DELEGATE d = Pages.start();
		file(d, "fruits.xml", FRUITS.replace("apple</string>", "apple</string><key>price</key><string>3</string>"));
		XLIST list = pushList(d, "<dict><key>title</key><string>Fruits</string>" + PRICED + "</dict>");
		assertEquals("Fruits", d.rootNavigator.getTitle());
		assertEquals(2, list.tableData.length);
		assertEquals(List.of("apple", "3", "pear", ""), rows(list));
	}


	/**
	 * Lays out first so the child exists, then clicks with row as both position and id. Position
	 * equals child index only while the list is scrolled to the top.
	 */
	private static void tap(XLIST list, int row) throws Exception {
		ExpandableListView lv = list.dataViews[0];
		rows(list);
		lv.performItemClick(lv.getChildAt(row), row, row);
		Pages.idle(200);
	}

	/**
	 * A label cell under key "t", placed by a frame array (0,0,300,30) rather than a pos string.
	 */
	private static String label(String bind) {
		return "<key>t</key><dict><key>type</key><string>label</string><key>bind</key><string>" + bind
				+ "</string><key>frame</key><array><real>0</real><real>0</real><real>300</real><real>30</real></array></dict>";
	}

	@Test
	public void eachRecordPicksItsCellLayoutAndRowHeight() throws Exception {
		DELEGATE d = Pages.start();
		file(d, "fruits.xml", "<dict><key>tabledata</key><array>"
				+ "<dict><key>name</key><string>Fruit</string><key>_recordtype</key><string>sectionheader</string></dict>"
				+ "<dict><key>name</key><string>apple</string><key>_layout</key><string>bigLayout</string></dict>"
				+ "<dict><key>name</key><string>pear</string><key>_layout</key><string>smallLayout</string><key>h</key><string>30</string></dict>"
				+ "<dict><key>name</key><string>fig</string></dict></array></dict>");
		XLIST list = pushList(d, "<dict><key>dataProvider</key><dict><key>xmlData</key><string>fruits.xml</string></dict>"
				+ "<key>sectionLayout</key><dict>" + label("name") + "<key>rowHeight</key><string>20</string></dict>"
				+ "<key>bigLayout</key><dict>" + label("name") + "<key>rowHeight</key><string>80</string></dict>"
				+ "<key>smallLayout</key><dict>" + label("name") + "<key>rowHeight</key><string>@h</string></dict>"
				+ "<key>cellLayout</key><dict>" + label("name") + "</dict></dict>");
		assertEquals(List.of("Fruit", "apple", "pear", "fig"), rows(list));
		ExpandableListView lv = list.dataViews[0];
		int[] heights = new int[4];
		for (int i = 0; i < 4; i++)
			heights[i] = lv.getChildAt(i).getHeight();
		// Expected heights go through MANAGER.scaleSize, so they are in the same units as the
		// child views' getHeight.
		int[] px = { MANAGER.scaleSize(20), MANAGER.scaleSize(80), MANAGER.scaleSize(30), MANAGER.scaleSize(44) };
		assertArrayEquals(px, heights);
	}

	@Test
	public void tappingARowSelectsItAloneAndRunsTheRowActionWithItsValues() throws Exception {
		DELEGATE d = Pages.start();
		file(d, "fruits.xml", "<dict><key>tabledata</key><array><dict><key>name</key><string>apple</string></dict>"
				+ "<dict><key>name</key><string>pear</string></dict>"
				+ "<dict><key>name</key><string>fig</string><key>_action</key><string>dummyAction</string></dict></array></dict>");
		XLIST list = pushList(d, "<dict>" + ROWS + "<key>rowUnSelectedInNormal</key>" + toast("none")
				+ "<key>action</key><dict><key>type</key><string>alert</string><key>msg</key><string>@name</string></dict></dict>");
		tap(list, 1);
		assertEquals("pear", ShadowToast.getTextOfLatestToast());
		assertEquals("YES", ((Hashtable) list.tableData[1]).get("rowSelected"));
		tap(list, 0);
		assertEquals("apple", ShadowToast.getTextOfLatestToast());
		assertNull("selectOne clears the other rows", ((Hashtable) list.tableData[1]).get("rowSelected"));
		assertFalse(ShadowToast.showedToast("none"));
		tap(list, 0);
		assertEquals("a second tap deselects the row", "NO", ((Hashtable) list.tableData[0]).get("rowSelected"));
		assertTrue("and runs the template for no selected row", ShadowToast.showedToast("none"));
		// Clears recorded toasts so the count below covers only the tap on fig.
		ShadowToast.reset();
		tap(list, 2);
		assertNull("a dummy row ignores taps", ((Hashtable) list.tableData[2]).get("rowSelected"));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/**
	 * The command and any extra keys in more become an event action dict, returned as the
	 * Hashtable that sendEvent and processAction take.
	 */
	private static Hashtable event(String command, String more) throws Exception {
		return Pages.plist("<dict><key>type</key><string>event</string><key>command</key><string>" + command + "</string>" + more + "</dict>");
	}

	/**
	 * An alert action whose msg shows as a toast. It is used as the value of template keys such as
	 * onEndOfList.
	 */
	private static String toast(String msg) {
		return "<dict><key>type</key><string>alert</string><key>msg</key><string>" + msg + "</string></dict>";
	}

	@Test
	public void longTapSelectRowEventAndEditModeTemplates() throws Exception {
		DELEGATE d = Pages.start();
		file(d, "fruits.xml", FRUITS);
		XLIST list = pushList(d, "<dict>" + ROWS + "<key>action</key><dict><key>type</key><string>alert</string><key>msg</key><string>@name</string>"
				+ "<key>selectOne</key><string>NO</string></dict><key>longaction</key>" + toast("long {@name}")
				+ "<key>rowSelectedInNormal</key>" + toast("first") + "<key>rowSelected</key>" + toast("editsel")
				+ "<key>rowUnSelected</key>" + toast("editnone") + "</dict>");
		ExpandableListView lv = list.dataViews[0];
		rows(list);
		// The listener is called directly, and its true result means the long tap was consumed.
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0));
		Pages.idle(200);
		assertEquals("long apple", ShadowToast.getTextOfLatestToast());

		list.sendEvent(event("selectRow", "<key>value</key><integer>1</integer>"));
		Pages.idle(200);
		assertEquals("YES", ((Hashtable) list.tableData[1]).get("rowSelected"));
		assertTrue(ShadowToast.showedToast("first"));
		assertEquals("pear", ShadowToast.getTextOfLatestToast());

		list.sendEvent(event("enterEdit", ""));
		list.sendEvent(event("unSelectAll", ""));
		Pages.idle(200);
		ShadowToast.reset();
		tap(list, 0);
		assertEquals("edit mode runs the template, not the row action", 1, ShadowToast.shownToastCount());
		assertEquals("editsel", ShadowToast.getTextOfLatestToast());
		tap(list, 0);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("editnone", ShadowToast.getTextOfLatestToast());
	}


	/**
	 * Runs the action through the list's own processAction with list.act, as an action on the page
	 * itself would run.
	 */
	private static void run(XLIST list, String action) throws Exception {
		list.processAction(list.act, Pages.plist(action), null);
		Pages.idle(400);
	}

	@Test
	public void rowEventsDeleteUpdateAndAddRows() throws Exception {
		DELEGATE d = Pages.start();
		file(d, "fruits.xml", FRUITS);
		XLIST list = pushList(d, "<dict>" + ROWS + "</dict>");
		run(list, "<dict><key>type</key><string>event</string><key>command</key><string>addNewRecord</string>"
				+ "<key>extra</key><dict><key>parameter</key><dict><key>name</key><string>kiwi</string></dict></dict></dict>");
		assertEquals(List.of("apple", "pear", "kiwi"), rows(list));
		run(list, "<dict><key>type</key><string>event</string><key>command</key><string>deleteRows</string><key>rowNum</key><integer>0</integer></dict>");
		assertEquals(List.of("pear", "kiwi"), rows(list));
		run(list, "<dict><key>type</key><string>event</string><key>command</key><string>updateRows</string>"
				+ "<key>conditions</key><string>@name==kiwi</string><key>record</key><dict><key>name</key><string>plum</string></dict></dict>");
		assertEquals(List.of("pear", "plum"), rows(list));
		run(list, "<dict><key>type</key><string>event</string><key>command</key><string>deleteRows</string><key>conditions</key><string>@name==pear</string></dict>");
		assertEquals(List.of("plum"), rows(list));
	}

	/**
	 * The first file ends with a "more..." row, which addNewData replaces with more.xml's records,
	 * giving apple, fig, lime. Refresh then rereads the rewritten fruits.xml and shows only its
	 * rows, without the added ones.
	 */
	@Test
	public void loadMoreReplacesTheLastRowAndRefreshReloadsTheProvider() throws Exception {
		DELEGATE d = Pages.start();
		file(d, "fruits.xml", "<dict><key>tabledata</key><array><dict><key>name</key><string>apple</string></dict>"
				+ "<dict><key>name</key><string>more...</string></dict></array></dict>");
		file(d, "more.xml", FRUITS.replace("apple", "fig").replace("pear", "lime"));
		XLIST list = pushList(d, "<dict>" + ROWS + "</dict>");
		run(list, "<dict><key>type</key><string>event</string><key>command</key><string>addNewData</string>"
				+ "<key>dataProvider</key><dict><key>xmlData</key><string>more.xml</string></dict></dict>");
		// An extra wait, since the new provider loads after the action returns.
		Pages.idle(600);
		assertEquals(List.of("apple", "fig", "lime"), rows(list));
		file(d, "fruits.xml", FRUITS);
		run(list, "<dict><key>type</key><string>event</string><key>command</key><string>refresh</string></dict>");
		Pages.idle(600);
		assertEquals(List.of("apple", "pear"), rows(list));
	}

	@Test
	public void templateBuildsRowsFromAnArraySourceAndFilterKeepsMatchingRows() throws Exception {
		DELEGATE d = Pages.start();
		file(d, "shop.xml", "<dict><key>shop</key><string>Green</string><key>items</key><array>"
				+ "<dict><key>n</key><string>apple</string><key>p</key><integer>3</integer></dict>"
				+ "<dict><key>n</key><string>pear</string><key>p</key><integer>9</integer></dict>"
				+ "<dict><key>n</key><string>fig</string><key>p</key><integer>5</integer></dict></array></dict>");
		XLIST list = pushList(d, "<dict><key>title</key><string>@shop</string>"
				+ "<key>dataProvider</key><dict><key>xmlData</key><string>shop.xml</string><key>filter</key><string>@price &gt; 4</string>"
				+ "<key>template</key><dict><key>tabledata</key><dict><key>arraySource</key><string>items</string>"
				+ "<key>recordType</key><dict><key>name</key><string>@n</string><key>price</key><string>@p</string></dict></dict></dict></dict>"
				+ ROWS.substring(ROWS.indexOf("<key>cellLayout")) + "</dict>");
		assertEquals("Green", d.rootNavigator.getTitle());
		assertEquals(List.of("pear", "fig"), rows(list));
	}

	@Test
	public void scrollingRunsOnScrollStartAndReachingTheEndRunsOnEndOfList() throws Exception {
		DELEGATE d = Pages.start();
		StringBuilder many = new StringBuilder("<dict><key>tabledata</key><array>");
		for (int i = 0; i < 40; i++)
			many.append("<dict><key>name</key><string>r" + i + "</string></dict>");
		file(d, "fruits.xml", many + "</array></dict>");
		XLIST list = pushList(d, "<dict>" + ROWS + "<key>onScrollStart</key>" + toast("start") + "<key>onEndOfList</key>" + toast("end") + "</dict>");
		ExpandableListView lv = list.dataViews[0];
		rows(list);
		Pages.idle(200);
		ShadowToast.reset();
		long t = SystemClock.uptimeMillis();
		// Moves go from y=650 down to 50 in 50-pixel steps, timed t+700-y so time grows: y=650 is
		// sent at t+50, and the up at y=0 at t+700.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 700, 0));
		for (int y = 650; y > 0; y -= 50)
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 700 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 0, 0));
		Pages.idle(200);
		assertTrue(ShadowToast.showedToast("start"));
		assertFalse(ShadowToast.showedToast("end"));
		list.sendEvent(event("scrollToBottom", ""));
		Pages.idle(200);
		// Lays the list out again so its new position is applied before checking for the end
		// toast.
		rows(list);
		assertTrue(ShadowToast.showedToast("end"));
		ShadowToast.reset();
		list.sendEvent(event("scrollToBottom", ""));
		Pages.idle(200);
		rows(list);
		assertFalse("at the end already, onEndOfList does not run again", ShadowToast.showedToast("end"));
	}

	/**
	 * Adds the view itself and then all its descendants in pre-order.
	 */
	private static void views(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				views(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * Two "subfolders" sections, A and B, hold 30 records each, and indexField "title" adds a
	 * button per section title. Each section adds 61 texts: the header plus name and empty price
	 * for 30 rows. A spans 0 to 60, so a29 is at 59 and B at 61. The last two texts are the index
	 * buttons.
	 */
	@Test
	public void sectionedContentDrawsHeadersRowsAndAnIndexThatScrollsToItsSection() throws Exception {
		DELEGATE d = Pages.start();
		// two sections, each taller than the screen
		String a = "", b = "";
		for (int i = 0; i < 30; i++) {
			a += "<dict><key>name</key><string>a" + i + "</string></dict>";
			b += "<dict><key>name</key><string>b" + i + "</string></dict>";
		}
		file(d, "fruits.xml", "<dict><key>subfolders</key><array><dict><key>title</key><string>A</string><key>subfolders</key><array>"
				+ a + "</array></dict><dict><key>title</key><string>B</string><key>subfolders</key><array>" + b + "</array></dict></array></dict>");
		XLIST list = pushList(d, "<dict>" + PRICED + "<key>indexField</key><string>title</string></dict>");
		// The whole page is laid out here, rather than dataViews, because the sections and the
		// index live outside the list view.
		View page = (View) list.view;
		page.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		page.layout(0, 0, 480, 800);
		List<String> shown = new ArrayList<>();
		texts(page, shown);
		// the headers with their rows (no record has a price), then the index column
		assertEquals(List.of("A", "a0", "", "a1", ""), shown.subList(0, 5));
		assertEquals(List.of("a29", "", "B", "b0", ""), shown.subList(59, 64));
		assertEquals(List.of("b29", "", "A", "B"), shown.subList(shown.size() - 4, shown.size()));

		List<View> all = new ArrayList<>();
		views(page, all);
		android.widget.ScrollView scroll = null;
		View indexB = null;
		// Keeps the last ScrollView and the "B" index button found in pre-order. If either is
		// missing, the use below throws and fails the test.
		for (View v : all) {
			if (v instanceof android.widget.ScrollView)
				scroll = (android.widget.ScrollView) v;
			if (v instanceof XButton && ((XButton) v).getText().toString().equals("B"))
				indexB = v;
		}
		assertEquals(0, scroll.getScrollY());
		indexB.performClick();
		// The index button scrolls smoothly, so computeScroll is pumped with short waits until the
		// scroll settles at section B's top.
		for (int i = 0; i < 20; i++) {
			scroll.computeScroll();
			Pages.idle(50);
		}
		assertEquals(((View) list.sectionLayouts[1]).getTop(), scroll.getScrollY());

		// With an empty subfolders array, the page still builds exactly one child, its scroll
		// view.
		file(d, "fruits.xml", "<dict><key>subfolders</key><array></array></dict>");
		XLIST empty = pushList(d, "<dict>" + PRICED + "</dict>");
		assertEquals("no sections: the page still has its scroll view", 1, ((ViewGroup) empty.view).getChildCount());
	}
}
