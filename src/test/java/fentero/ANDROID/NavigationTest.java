/*
 * Drives page navigation under Robolectric. Each test starts the app with Pages.start, writes page
 * plists into the files folder with page, and fires plist actions at a page with act. act runs
 * processAction and then lets time pass with Pages.idle, so slides and posted work can finish. The
 * other helpers build action dictionaries as XML strings: a virtualactivity push of an XFORM, an
 * event command, or an alert that the tests read back as a toast. Assertions read the navigator's
 * stack index, title, back button, content view and toasts. Some tests change static MANAGER
 * fields or screen qualifiers.
 */
package fentero.ANDROID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** Navigation jobs J5-J11: open, push, back, modal, title bar, reload, indicator. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/**
	 * Tests derive other pages from this one by replacing "Detail" in the title, by inserting keys
	 * before "<key>components", or by inserting them before the closing "</dict></dict></dict>".
	 * Those substrings must keep their exact form here, or the derived pages silently lose the
	 * inserted keys.
	 */
	private static final String DETAIL = "<dict><key>title</key><string>Detail</string><key>components</key><dict>"
			+ "<key>note</key><dict><key>type</key><string>label</string><key>title</key><string>Note</string>"
			+ "<key>pos</key><string>10,10,200,30</string></dict></dict></dict>";

	// writes a page plist into the app's files folder, where MANAGER.loadPlist finds it by name
	private static void page(DELEGATE d, String name, String dict) throws Exception {
		// The name may hold folders, as in forms/android/card.xml, so the parent folders are
		// created before writing; writing the same name again overwrites the page, which later
		// tests use to change a page's data.
		File f = new File(d.getFilesDir(), name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">" + dict + "</plist>").getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Returns processAction's own result, which the first test uses to tell an accepted push from
	 * a refused one; ms is how long the main looper then idles, and 0 means the next step follows
	 * at once.
	 */
	private static boolean act(PROTO on, String action, long ms) throws Exception {
		boolean r = on.processAction(on.act, Pages.plist(action), null);
		Pages.idle(ms);
		return r;
	}

	/**
	 * Tests turn this into other action types by replacing "virtualactivity", and add keys by
	 * replacing "</dict>"; the string has only one closing tag, so such a replace lands inside the
	 * action dictionary.
	 */
	private static String push(String plist) {
		return "<dict><key>type</key><string>virtualactivity</string><key>plist</key><string>" + plist
				+ "</string><key>class</key><string>XFORM</string></dict>";
	}

	/**
	 * more is raw key/value XML spliced in before the closing tag; pass "" for an event with no
	 * arguments.
	 */
	private static String event(String command, String more) {
		return "<dict><key>type</key><string>event</string><key>command</key><string>" + command + "</string>" + more + "</dict>";
	}

	/**
	 * The cast assumes the top controller is a PROTO, as every page these tests push is.
	 */
	private static PROTO top(XNavigationController nav) {
		return (PROTO) nav.getTopController();
	}

	private static String alert(String msg) {
		return "<dict><key>type</key><string>alert</string><key>msg</key><string>" + msg + "</string></dict>";
	}

	/**
	 * The root navigator's currentController is the home page, which tests compare against the top
	 * once they have popped back to the root.
	 */
	private static PROTO home(DELEGATE d) {
		return (PROTO) d.rootNavigator.currentController;
	}

	@Before
	public void noLicenceServer() {
		// an emulator fingerprint: the start posts nothing to the licence server
		ShadowBuild.setFingerprint("generic/test");
	}

	@Test
	public void pushedPageSlidesInWithBackButtonAndRunsOnDidLoad() throws Exception {
		DELEGATE d = Pages.start();
		// The onDidLoad alert is inserted after the components dictionary, so the toast "loaded"
		// proves the handler ran once the page was built.
		page(d, "detail.xml", DETAIL.replace("</dict></dict></dict>", "</dict></dict><key>onDidLoad</key>" + alert("loaded") + "</dict>"));
		XNavigationController nav = d.rootNavigator;
		PROTO home = home(d);
		// No idle after this push, so the next push arrives while the first is still being
		// refreshed.
		assertTrue(act(home, push("detail.xml"), 0));
		// a second push from the same page right after is refused until its refresh clears the guard
		assertFalse(act(home, push("detail.xml"), 800));

		// Index 2 is home plus one detail page; the refused second push added nothing.
		assertEquals(2, nav.getIndex());
		PROTO detail = top(nav);
		assertTrue(detail instanceof XFORM);
		assertEquals("detail.xml", detail.plistUrl);
		assertEquals("Detail", nav.getTitle());
		assertEquals("Note", ((TextView) detail.objects.get("note")).getText().toString());
		assertEquals(View.VISIBLE, nav.backButton.getVisibility());
		// The back button carries the title of the page below, here Home.
		assertEquals("Home", nav.backButton.getText().toString());
		// After 800 ms the slide has finished and the detail view is the one shown.
		assertSame(detail.view, nav.contentView.getCurrentView());
		assertEquals("loaded", ShadowToast.getTextOfLatestToast());

		// once the guard is cleared the page pushes again; the action's extra is the new page's arguments
		Pages.idle(700);
		assertTrue(act(home, push("detail.xml").replace("</dict>", "<key>extra</key><dict><key>parameter</key><dict>"
				+ "<key>id</key><string>7</string></dict></dict></dict>"), 800));
		assertEquals(3, nav.getIndex());
		// The parameter dictionary from extra reaches the new page's formArgs as a Hashtable.
		assertEquals("7", ((Hashtable) top(nav).formArgs.get("parameter")).get("id"));
	}

	@Test
	public void firstActivityKeepsOnlyTheRootBelowAndIsNotPushedTwice() throws Exception {
		DELEGATE d = Pages.start();
		page(d, "a.xml", DETAIL.replace("Detail", "A"));
		page(d, "b.xml", DETAIL.replace("Detail", "B"));
		XNavigationController nav = d.rootNavigator;
		// With this set, the "activity" action below stacks a.xml in the same navigator instead of
		// starting another activity, as the plistUrl check after it shows.
		MANAGER.useVirtualActivity = true;
		try {
			act(home(d), push("a.xml").replace("virtualactivity", "activity"), 800);
			PROTO a = top(nav);
			assertEquals("a.xml", a.plistUrl);
			// After firstActivity, the index is 2 and contentView has 2 children, so a.xml was
			// dropped and only the root sits below b.
			act(a, push("b.xml").replace("virtualactivity", "firstActivity"), 800);
			PROTO b = top(nav);
			assertEquals("b.xml", b.plistUrl);
			assertEquals(2, nav.getIndex());
			assertEquals(2, nav.contentView.getChildCount());
			assertEquals(1, nav.controllers.size());
			// Pushing the same firstActivity page again leaves b on top, so it is not stacked
			// twice.
			act(b, push("b.xml").replace("virtualactivity", "firstActivity"), 800);
			assertSame(b, nav.getTopController());
			// Going back from b lands straight on home, because nothing else is left below it.
			nav.goBack();
			Pages.idle(800);
			assertSame(home(d), nav.getTopController());
			assertEquals("Home", nav.getTitle());
		} finally {
			MANAGER.useVirtualActivity = false;
			MANAGER.firstActivityUrl = null;
		}
	}

	@Test
	public void pageUrlRulesEntityHtmlAndRecordData() throws Exception {
		DELEGATE d = Pages.start();
		// The plist sits under forms/android while the form is built from forms/entity/card.html.
		// The title needs the record's name, and the toolbar has three items: one with an action,
		// a bare string, and one without an action.
		page(d, "forms/android/card.xml", "<dict><key>title</key><string>Card {@name}</string>"
				+ "<key>headerlayout</key><dict><key>headerRight</key><dict><key>title</key><string>Add</string>"
				+ "<key>action</key>" + alert("add") + "</dict></dict>"
				+ "<key>components</key><dict><key>bar</key><dict><key>type</key><string>toolbar</string>"
				+ "<key>pos</key><string>0,300,320,44</string><key>items</key><array><dict><key>title</key><string>Edit</string>"
				+ "<key>action</key>" + alert("edit") + "</dict>"
				+ "<string>bad</string><dict><key>title</key><string>Done</string></dict></array></dict></dict></dict>");
		// The recorddata dictionary becomes the form's data, which the title and events resolve
		// against.
		Hashtable args = Pages.plist("<dict><key>recorddata</key><dict><key>name</key><string>Kim</string></dict></dict>");
		XNavigationController nav = d.rootNavigator;
		// Built directly rather than through an action. The checks that follow show XFORM turning
		// the entity URL into an android html URL and an android xml URL.
		XFORM card = new XFORM(d, "forms/entity/card.html", args, null, nav);
		assertEquals("forms/entity/card.html", card.entityUrl);
		assertEquals("forms/android/card.html", card.htmlUrl);
		assertEquals("forms/android/card.xml", card.plistUrl);
		assertEquals("Kim", card.data.get("name"));
		assertNotNull(card.plist);

		nav.pushViewController(card, false);
		Pages.idle(200);
		// "{@name}" is replaced by the record's name, Kim.
		assertEquals("Card Kim", nav.getTitle());
		// The headerRight view is placed in the navigation bar, and its click is delivered through
		// its first child.
		View add = (View) nav.currentHeaderRight;
		assertSame(nav.navigationBar, add.getParent());
		assertTrue(((ViewGroup) add).getChildAt(0).performClick());
		Pages.idle(200);
		assertEquals("add", ShadowToast.getTextOfLatestToast());

		// toolbar: a bar button per item, a broken item is skipped
		ViewGroup bar = (ViewGroup) card.objects.get("bar");
		// Three items give two buttons: the bare string is skipped, and the item without an action
		// still gets a button.
		assertEquals(2, bar.getChildCount());
		assertTrue(((ViewGroup) bar.getChildAt(0)).getChildAt(0).performClick());
		Pages.idle(200);
		assertEquals("edit", ShadowToast.getTextOfLatestToast());
		assertEquals("Done", ((TextView) ((ViewGroup) bar.getChildAt(1)).getChildAt(0)).getText().toString());

		// events: title and prompt resolve the page's record
		act(card, event("setTitle", "<key>title</key><string>Hi {@name}</string>"), 100);
		// The setTitle event resolves "{@name}" the same way the page title does.
		assertEquals("Hi Kim", nav.getTitle());
		// A bare "@name" resolves to the whole value, and setting a prompt makes the prompt label
		// visible.
		act(card, event("setPrompt", "<key>prompt</key><string>@name</string>"), 100);
		assertEquals(View.VISIBLE, nav.promptLabel.getVisibility());
		assertEquals("Kim", nav.promptLabel.getText().toString());
	}

	@Test
	public void hiddenBarAndBackButtonFollowThePage() throws Exception {
		DELEGATE d = Pages.start();
		// Both hide flags are YES on this page only; the detail pushed on top gets the bar and the
		// back button back, so the flags are not sticky.
		page(d, "bare.xml", "<dict><key>title</key><string>Bare</string><key>hidebackbtn</key><string>YES</string>"
				+ "<key>hidenavbar</key><string>YES</string><key>components</key><dict/></dict>");
		page(d, "detail.xml", DETAIL);
		XNavigationController nav = d.rootNavigator;
		act(home(d), push("bare.xml"), 800);
		assertEquals(View.GONE, nav.navigationBar.getVisibility());
		assertEquals(View.GONE, nav.backButton.getVisibility());
		act(top(nav), push("detail.xml"), 800);
		assertEquals(View.VISIBLE, nav.navigationBar.getVisibility());
		assertEquals(View.VISIBLE, nav.backButton.getVisibility());
		// The back button of the page above takes the hidden page's title, Bare.
		assertEquals("Bare", nav.backButton.getText().toString());
	}

	/** The title between the back button and the header-right button, laid out with the texts the bar now shows. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void titleKeepsClearOfTheBackAndRightButtonsAndIsCentredWhenItFits() throws Exception {
		// Native graphics mode makes views measure real text, so the bar's children get real
		// positions to compare.
		DELEGATE d = Pages.start();
		// The same header-right button, titled Add, goes into both pages.
		String add = "<key>headerlayout</key><dict><key>headerRight</key><dict><key>title</key><string>Add</string></dict></dict>";
		page(d, "long.xml", DETAIL.replace("Detail", "A very long title for the previous page").replace("<key>components", add + "<key>components"));
		page(d, "card.xml", DETAIL.replace("Detail", "Card").replace("<key>components", add + "<key>components"));
		XNavigationController nav = d.rootNavigator;
		act(home(d), push("card.xml"), 800);
		// The title is taken to be the last TextView child of the bar that is not the back button.
		// The same view object is checked after later pushes, so the bar keeps one title view
		// across pages.
		TextView title = null;
		for (int i = 0; i < nav.navigationBar.getChildCount(); i++)
			if (nav.navigationBar.getChildAt(i) instanceof TextView && nav.navigationBar.getChildAt(i) != nav.backButton)
				title = (TextView) nav.navigationBar.getChildAt(i);
		// The short title Card fits, so its centre lies within 1 pixel of the bar's centre.
		assertEquals(nav.navigationBar.getWidth() / 2, (title.getLeft() + title.getRight()) / 2, 1);
		nav.goBack();
		Pages.idle(800);
		act(home(d), push("long.xml"), 800);
		// The long title stays complete as text but must lie between the back button titled Home
		// and the Add button.
		assertBetweenTheButtons(nav, title, "A very long title for the previous page");
		// Now the back button carries the long title of the page below, and Card must still keep
		// clear of it.
		act(top(nav), push("card.xml"), 800);
		assertBetweenTheButtons(nav, title, "Card");
	}

	/** A long title is pinned after the back button and keeps the height a list's titlePos gave it, in pixels, on a scaled screen. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pinnedTitleKeepsTheHeightThatTheLastTitlePosGaveIt() throws Exception {
		// At xhdpi one dp is two pixels, so a title height of 30 rather than 60 shows titlePos is
		// applied in pixels.
		RuntimeEnvironment.setQualifiers("xhdpi");
		DELEGATE d = Pages.start();
		page(d, "long.xml", DETAIL.replace("Detail", "A very long title for the page after the list"));
		// An empty table is enough for the list to finish loading.
		page(d, "rows.xml", "<dict><key>tabledata</key><array/></dict>");
		XNavigationController nav = d.rootNavigator;
		// The list's plist is given inline as plistData, and its rows come from rows.xml; the
		// longer idle lets it load.
		act(home(d), "<dict><key>type</key><string>virtualactivity</string><key>class</key><string>XLIST</string><key>plistData</key><dict>"
				+ "<key>title</key><string>List</string><key>titlePos</key><string>60,10,200,30</string>"
				+ "<key>dataProvider</key><dict><key>xmlData</key><string>rows.xml</string></dict></dict></dict>", 1200);
		act(top(nav), push("long.xml"), 800);
		nav.goBack(); // the list, loaded by now, sets its titlePos
		Pages.idle(800);
		// The second push of long.xml comes after the list has set its titlePos, so the pinned
		// title takes that height.
		act(top(nav), push("long.xml"), 800);
		TextView title = null;
		for (int i = 0; i < nav.navigationBar.getChildCount(); i++)
			if (nav.navigationBar.getChildAt(i) instanceof TextView && nav.navigationBar.getChildAt(i) != nav.backButton)
				title = (TextView) nav.navigationBar.getChildAt(i);
		assertEquals("A very long title for the page after the list", title.getText().toString());
		assertEquals(30, title.getLayoutParams().height);
	}

	/**
	 * Checks the title's left edge is at or right of the back button's right edge, and its right
	 * edge at or left of the header-right button's left edge. The failure messages print both
	 * edges.
	 */
	private static void assertBetweenTheButtons(XNavigationController nav, TextView title, String shown) {
		assertEquals(shown, title.getText().toString());
		assertTrue(title.getLeft() + " after " + nav.backButton.getRight(), title.getLeft() >= nav.backButton.getRight());
		assertTrue(title.getRight() + " before " + ((View) nav.currentHeaderRight).getLeft(), title.getRight() <= ((View) nav.currentHeaderRight).getLeft());
	}

	@Test
	public void backButtonPopsAndAtTheRootFinishes() throws Exception {
		DELEGATE d = Pages.start();
		page(d, "detail.xml", DETAIL);
		page(d, "third.xml", DETAIL.replace("Detail", "Third"));
		XNavigationController nav = d.rootNavigator;
		act(home(d), push("detail.xml"), 800);
		PROTO detail = top(nav);
		act(detail, push("third.xml"), 800);
		assertEquals(3, nav.getIndex());
		// setbackbuttonaction gives the third page an alert that runs when it is left by the back
		// button.
		act(top(nav), event("setbackbuttonaction", "<key>action</key>" + alert("leaving third")), 100);

		// a second back while the first slides out is ignored; the page's back-button action runs once
		assertTrue(nav.backButton.performClick());
		nav.goBack();
		Pages.idle(800);
		assertEquals("leaving third", ShadowToast.getTextOfLatestToast());
		// A single toast shows the back-button action ran only once.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(2, nav.getIndex());
		assertSame(detail, nav.getTopController());
		assertEquals("Detail", nav.getTitle());
		// The back button now names the page below detail, which is Home.
		assertEquals("Home", nav.backButton.getText().toString());

		// goback event: its closeAction runs, then the page goes
		act(detail, event("goBack", "<key>closeAction</key>" + alert("closed")), 800);
		assertEquals("closed", ShadowToast.getTextOfLatestToast());
		assertEquals(1, nav.getIndex());
		assertSame(home(d), nav.getTopController());
		// the home page hides its back button
		assertEquals(View.GONE, nav.backButton.getVisibility());
		// Only the home page's view remains in the content view.
		assertEquals(1, nav.contentView.getChildCount());
		assertFalse(d.isFinishing());

		// At the root, back finishes the activity instead of popping a page.
		d.onBackPressed();
		assertTrue(d.isFinishing());
	}

	@Test
	public void goBackAndRefreshReloadsTheRevealedForm() throws Exception {
		DELEGATE d = Pages.start();
		// The profile page binds its label to name in person.xml, given as its xmlData.
		page(d, "person.xml", "<dict><key>name</key><string>Kim</string></dict>");
		page(d, "profile.xml", "<dict><key>title</key><string>Profile</string><key>xmlData</key><string>person.xml</string>"
				+ "<key>components</key><dict><key>name</key><dict><key>type</key><string>label</string><key>bind</key>"
				+ "<string>name</string><key>pos</key><string>10,10,300,30</string></dict></dict></dict>");
		page(d, "detail.xml", DETAIL);
		XNavigationController nav = d.rootNavigator;
		act(home(d), push("profile.xml"), 800);
		PROTO profile = top(nav);
		TextView name = (TextView) profile.objects.get("name");
		assertEquals("Kim", name.getText().toString());
		act(profile, push("detail.xml"), 800);
		// person.xml is rewritten after the profile has loaded, so only a reload can show Lee.
		page(d, "person.xml", "<dict><key>name</key><string>Lee</string></dict>");
		act(top(nav), event("goBackAndRefresh", ""), 800);
		// The same controller and the same label object now show Lee, so the revealed form was
		// reloaded in place, not rebuilt.
		assertSame(profile, nav.getTopController());
		assertEquals("Lee", name.getText().toString());
	}

	@Test
	public void goHomePopsToTheRoot() throws Exception {
		DELEGATE d = Pages.start();
		page(d, "detail.xml", DETAIL);
		page(d, "third.xml", DETAIL.replace("Detail", "Third"));
		XNavigationController nav = d.rootNavigator;
		act(home(d), push("detail.xml"), 800);
		act(top(nav), push("third.xml"), 800);
		act(top(nav), "<dict><key>type</key><string>gohome</string></dict>", 800);
		assertEquals(1, nav.getIndex());
		assertSame(home(d), nav.getTopController());
		assertEquals(1, nav.contentView.getChildCount());
		// The pop to the root leaves the navigator's controllers list empty.
		assertTrue(nav.controllers.isEmpty());
		assertEquals("Home", nav.getTitle());
	}

	@Test
	public void modalSlidesUpAndItsDismissRunsExtraActionsOnThePageBelow() throws Exception {
		DELEGATE d = Pages.start();
		page(d, "pick.xml", DETAIL.replace("Detail", "Pick"));
		page(d, "detail.xml", DETAIL);
		XNavigationController nav = d.rootNavigator;
		act(home(d), "<dict><key>type</key><string>modal</string><key>plist</key><string>pick.xml</string>"
				+ "<key>class</key><string>XFORM</string></dict>", 800);
		PROTO pick = top(nav);
		assertEquals("pick.xml", pick.plistUrl);
		// A modal's first page is marked modalRoot and shows no back button.
		assertTrue(pick.modalRoot);
		assertEquals(View.GONE, nav.backButton.getVisibility());
		assertEquals("Pick", nav.getTitle());
		// a page pushed inside the modal goes with it
		act(pick, push("detail.xml"), 800);
		// The detail pushed inside the modal makes three pages.
		assertEquals(3, nav.getIndex());

		// dismissmodal removes pick and the detail above it together, then runs the extraactions
		// array on the page below, here home.
		act(top(nav), "<dict><key>type</key><string>dismissmodal</string><key>extra</key><dict>"
				+ "<key>extraactions</key><array>" + alert("picked") + "</array>"
				+ "</dict></dict>", 800);
		assertEquals(1, nav.getIndex());
		assertSame(home(d), nav.getTopController());
		assertEquals(1, nav.contentView.getChildCount());
		assertEquals("Home", nav.getTitle());
		assertEquals("picked", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activityActionStartsADelegateWithThePageAndItsResultComesBack() throws Exception {
		DELEGATE d = Pages.start();
		page(d, "second.xml", DETAIL.replace("Detail", "Second"));
		// The type here is Activity, not activity, and useVirtualActivity is false, so a new
		// DELEGATE is started instead of a page being stacked.
		act(home(d), "<dict><key>type</key><string>Activity</string><key>plist</key><string>second.xml</string>"
				+ "<key>class</key><string>XFORM</string><key>orientation</key><string>landscape</string>"
				+ "<key>extra</key><dict><key>id</key><string>7</string></dict></dict>", 100);
		Intent intent = shadowOf(d).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(DELEGATE.class.getName(), intent.getComponent().getClassName());
		assertEquals("second.xml", intent.getStringExtra("plist"));
		assertEquals("XFORM", intent.getStringExtra("class"));
		// backTitle is the title of the page that started it.
		assertEquals("Home", intent.getStringExtra("backTitle"));
		assertEquals("landscape", intent.getStringExtra("orientation"));
		// extra travels as plist text in a string extra.
		assertTrue(intent.getStringExtra("extra").contains("<key>id</key>"));

		// the started activity shows that page, and closing it at its root returns a result
		DELEGATE sub = Robolectric.buildActivity(DELEGATE.class, intent).setup().get();
		Pages.idle(300);
		assertEquals("Second", sub.rootNavigator.getTitle());
		assertEquals("Home", sub.rootNavigator.currentController.backTitle);
		// The extra dictionary becomes the started page's formArgs.
		assertEquals("7", ((PROTO) sub.rootNavigator.currentController).formArgs.get("id"));
		Hashtable close = Pages.plist("<dict><key>resultCode</key><string>3</string><key>extra</key><dict>"
				+ "<key>picked</key><string>pear</string></dict></dict>");
		// closeActivity at the root returns false and finishes the activity, handing back
		// resultCode 3 with extra as plist text.
		assertFalse(sub.rootNavigator.closeActivity(close));
		assertTrue(sub.isFinishing());
		assertEquals(3, shadowOf(sub).getResultCode());
		assertTrue(shadowOf(sub).getResultIntent().getStringExtra("extra").contains("pear"));

		// makehome: the app's activity starts again with the page, as the new home, and this one goes
		act(home(d), "<dict><key>type</key><string>makehome</string><key>plist</key><string>second.xml</string></dict>", 100);
		intent = shadowOf(d).getNextStartedActivity();
		assertEquals("YES", intent.getStringExtra("makehome"));
		assertEquals("second.xml", intent.getStringExtra("plist"));
		assertTrue(d.isFinishing());
		DELEGATE newHome = Robolectric.buildActivity(DELEGATE.class, intent).setup().get();
		assertSame(newHome, MANAGER.getAppDel());
		assertEquals("Second", newHome.rootNavigator.getTitle());
	}

	@Test
	public void onActivityResultRunsWhenWhatThePageOpenedClosesWithAResult() throws Exception {
		DELEGATE d = Pages.start();
		page(d, "caller.xml", "<dict><key>title</key><string>Caller</string><key>onActivityResult</key><dict><key>code</key>"
				+ alert("returned") + "</dict></dict>");
		page(d, "detail.xml", DETAIL);
		XNavigationController nav = d.rootNavigator;
		String activity = "<dict><key>type</key><string>Activity</string><key>plist</key><string>detail.xml</string></dict>";
		act(home(d), push("caller.xml"), 800);
		PROTO caller = top(nav);
		// an activity it started finishes, with one result code and then another
		for (int code : new int[] { 3, 5 }) {
			act(caller, activity, 100);
			shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivity(), code, new Intent());
			Pages.idle(100);
		}
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("returned", ShadowToast.getTextOfLatestToast());

		// a page above it closes with a result
		act(caller, push("detail.xml"), 800);
		// A page above the caller closing with a result pops back to it and runs its handler,
		// giving a third toast.
		nav.closeActivity(Pages.plist("<dict><key>resultCode</key><string>1</string></dict>"));
		Pages.idle(800);
		assertSame(caller, nav.getTopController());
		assertEquals(3, ShadowToast.shownToastCount());

		// the home page has no handler: nothing runs
		nav.goBack();
		Pages.idle(800);
		act(home(d), activity, 100);
		shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivity(), 3, new Intent());
		Pages.idle(100);
		// Home has no onActivityResult, so the toast count stays at 3.
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void makeRootReplacesTheStackAndExitFinishes() throws Exception {
		DELEGATE d = Pages.start();
		page(d, "detail.xml", DETAIL);
		page(d, "newroot.xml", DETAIL.replace("Detail", "New root"));
		XNavigationController nav = d.rootNavigator;
		act(home(d), push("detail.xml"), 800);
		// makeroot replaces the whole stack with the new page, so the index is back to 1 and that
		// page's view is shown.
		act(top(nav), "<dict><key>type</key><string>makeroot</string><key>plist</key><string>newroot.xml</string></dict>", 300);
		assertEquals(1, nav.getIndex());
		assertEquals("newroot.xml", (top(nav)).plistUrl);
		assertEquals("New root", nav.getTitle());
		assertSame(nav.getTopController().view, nav.contentView.getCurrentView());

		// doMainAction runs the action found under its action key.
		act(top(nav), "<dict><key>type</key><string>doMainAction</string><key>action</key>" + alert("main") + "</dict>", 100);
		assertEquals("main", ShadowToast.getTextOfLatestToast());

		// No idle is needed, since isFinishing is set as soon as exit runs.
		act(top(nav), "<dict><key>type</key><string>exit</string></dict>", 0);
		assertTrue(d.isFinishing());
	}

	@Test
	public void reloadFormRebuildsThePageInPlace() throws Exception {
		DELEGATE d = Pages.start();
		page(d, "detail.xml", DETAIL);
		XNavigationController nav = d.rootNavigator;
		act(home(d), push("detail.xml"), 800);
		PROTO detail = top(nav);
		// The rewritten plist changes only the label, so the title must stay Detail.
		page(d, "detail.xml", DETAIL.replace("Note", "Changed"));
		act(detail, event("reloadForm", ""), 200);
		PROTO again = top(nav);
		// reloadForm builds a new controller in the same slot; the index and the content view's
		// child count do not change.
		assertTrue(again != detail);
		assertEquals(2, nav.getIndex());
		assertEquals(2, nav.contentView.getChildCount());
		assertSame(again.view, nav.contentView.getCurrentView());
		assertEquals("Changed", ((TextView) again.objects.get("note")).getText().toString());
		assertEquals("Detail", nav.getTitle());
	}

	@Test
	public void busyIndicatorAndOrientation() throws Exception {
		// The ActivityController is kept so the configuration can be changed later; the other
		// tests use Pages.start.
		ActivityController<DELEGATE> running = Robolectric.buildActivity(DELEGATE.class).setup();
		Pages.idle(500);
		DELEGATE d = running.get();
		XNavigationController nav = d.rootNavigator;
		int children = nav.view.getChildCount();
		act(home(d), "<dict><key>type</key><string>showActivityIndicator</string></dict>", 100);
		// The busy indicator is added as one child of the navigator's view and removed again when
		// closed.
		assertEquals(children + 1, nav.view.getChildCount());
		act(home(d), "<dict><key>type</key><string>closeActivityIndicator</string></dict>", 100);
		assertEquals(children, nav.view.getChildCount());

		// a rotation turns the frame of the running activity
		RuntimeEnvironment.setQualifiers("+land");
		// configurationChange keeps the same activity instance, and MANAGER's orientation flag and
		// the frame width follow the new qualifiers.
		running.configurationChange();
		assertSame(d, running.get());
		assertFalse(MANAGER.isPortrait);
		// In landscape the frame's width is set to deviceHeight; in portrait it returns to
		// deviceWidth.
		assertEquals(MANAGER.deviceHeight, nav.linearView.getLayoutParams().width);
		RuntimeEnvironment.setQualifiers("+port");
		running.configurationChange();
		assertTrue(MANAGER.isPortrait);
		assertEquals(MANAGER.deviceWidth, nav.linearView.getLayoutParams().width);
	}
}
