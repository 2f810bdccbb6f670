package fentero.ANDROID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fentero.stubs.HttpStandIn;

/** Jobs J17-J22: page data and binding, server requests, adapters, flow control, validations, timers. */
@RunWith(RobolectricTestRunner.class)
public class DataActionTest {

	private DELEGATE delegate;
	private File folder;

	/** An adapter as an app writes one: its command answers a record built from the command. */
	public static class EchoAdapter extends XAdapter {
		/**
		 * Counts the commands applied to this instance, so "value" tells a reused adapter (2) from
		 * a new one (1).
		 */
		public int runs;

		@Override
		public void applyCommand(Hashtable commandDesc, PROTO parent) {
			// The base handling runs first; the synthetic record "command:runs" is then handed to
			// processXmlData, where onDidLoad actions read it as {@value}.
			super.applyCommand(commandDesc, parent);
			runs++;
			Hashtable result = new Hashtable();
			result.put("value", commandDesc.get("command") + ":" + runs);
			try {
				processXmlData(result, commandDesc);
			} catch (Exception e) {
				// applyCommand cannot declare the checked exception, so it is wrapped.
				throw new RuntimeException(e);
			}
		}

		@Override
		public View getView() {
			// Reads currentData, so a command must have set data before the view is built; the
			// customview test expects "view cv:1".
			TextView v = new TextView(context);
			v.setText("view " + currentData.get("value"));
			return v;
		}
	}

	@Before
	public void setUp() throws Exception {
		delegate = Pages.start();
		// The app's files folder; some tests reassign it to a "web" subfolder before writing.
		folder = delegate.getFilesDir();
	}

	@After
	public void tearDown() {
		HttpStandIn.stop();
	}

	private static String s(String key, String value) {
		return "<key>" + key + "</key><string>" + value + "</string>";
	}

	private static String d(String key, String body) {
		return "<key>" + key + "</key><dict>" + body + "</dict>";
	}

	/**
	 * Builds an alert action under the given key; its message shows up as a toast.
	 */
	private static String toast(String key, String msg) {
		return d(key, s("type", "alert") + s("msg", msg));
	}

	private void write(String name, String dict) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(folder, name));
		out.write(("<?xml version=\"1.0\"?><plist version=\"1.0\">" + dict + "</plist>").getBytes("UTF-8"));
		out.close();
	}

	private XFORM page(String body) throws Exception {
		// Every page gets the title "T" ahead of the test's own body.
		return Pages.push(delegate, "<dict>" + s("title", "T") + body + "</dict>");
	}

	private static String label(String name, String bind) {
		// "(none)" is the default that a label shows when its bound key is missing from the page
		// data.
		return d(name, s("type", "label") + s("bind", bind) + s("default", "(none)") + s("pos", "10,10,300,30"));
	}

	private static String text(XController c, String name) {
		return ((TextView) c.objects.get(name)).getText().toString();
	}

	private boolean run(XController c, String action) throws Exception {
		// Passes no record, so variables resolve only from the action's own parameters and the
		// page.
		return c.processAction(delegate, Pages.plist("<dict>" + action + "</dict>"), null);
	}

	private static void later(long ms) {
		// Advances the main looper's clock by ms, which fires delayed and repeating actions that
		// are due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// J17: a page's xmlData is a local plist whose values are bound to the components
	@Test
	public void localXmlDataIsBoundToComponents() throws Exception {
		// The file is written before the push so the page finds its data when it is built.
		write("person.xml", "<dict>" + s("name", "Kim") + "</dict>");
		XFORM form = page(s("xmlData", "person.xml") + d("components", label("name", "name") + label("age", "age")));
		assertEquals("Kim", text(form, "name"));
		assertEquals("(none)", text(form, "age"));
		// Loaded values are kept in the page's data, not only shown in the components.
		assertEquals("Kim", form.data.get("name"));
	}

	// J17: a dataProvider on the HTTP stand-in loads in the background, then binds and runs its onDidLoad
	@Test
	public void remoteDataProviderReloadsThePage() throws Exception {
		File web = new File(folder, "web");
		web.mkdirs();
		folder = web;
		write("p.xml", "<dict>" + s("name", "Lee") + "</dict>");
		int port = HttpStandIn.start(web);
		XFORM form = page(d("dataProvider", s("xmlData", "http://127.0.0.1:" + port + "/p.xml") + toast("onDidLoad", "loaded {@name}"))
				+ d("components", label("name", "name")));
		// The load runs in the background, so the components show nothing until the looper is
		// idled.
		Pages.idle(1000);
		assertEquals("Lee", text(form, "name"));
		assertEquals("loaded Lee", lastToast());
	}

	// J18: a manager request posts its parameters; the response is saved and routed by its _state_
	@Test
	public void managerRequestRoutesTheResponseByState() throws Exception {
		File web = new File(folder, "web");
		web.mkdirs();
		folder = web;
		write("fail.xml", "<dict>" + s("_state_", "ERROR") + "</dict>");
		int port = HttpStandIn.start(web);
		XFORM form = page("");
		// Records the stack depth so the test can check the wait page was removed once the
		// response arrived.
		int depth = delegate.rootNavigator.controllers.size();
		// No "login" file is written, yet the saved response holds user = kim, so here the
		// response carries the posted parameter.
		run(form, s("type", "manager") + s("xmlData", "http://127.0.0.1:" + port + "/login")
				+ s("saveResponseAs", "login") + d("extra", d("parameter", s("user", "kim")))
				+ d("waitAction", s("class", "XFORM") + s("type", "virtualactivity") + d("plistData", s("title", "Wait")))
				+ toast("onDidLoad", "hi {@user}") + toast("ERROR", "failed"));
		Pages.idle(1000);
		assertEquals("hi kim", lastToast());
		assertEquals("kim", ((Hashtable) form.data.get("login")).get("user"));
		assertEquals(depth, delegate.rootNavigator.controllers.size());

		// A response whose _state_ is ERROR runs the ERROR branch instead of onDidLoad.
		run(form, s("type", "manager") + s("xmlData", "http://127.0.0.1:" + port + "/fail.xml")
				+ toast("onDidLoad", "hi") + toast("ERROR", "failed"));
		Pages.idle(1000);
		assertEquals("failed", lastToast());
	}

	// J19: an app's adapter class is loaded by name, saved, and reused through its @name
	@Test
	public void adapterIsLoadedSavedAndReused() throws Exception {
		// The customview builds its adapter by class name and applies "cv" once during the build,
		// hence "view cv:1".
		XFORM form = page(d("components", d("cv", s("type", "customview") + s("class", EchoAdapter.class.getName())
				+ s("command", "cv") + s("pos", "0,0,100,40"))));
		assertEquals("view cv:1", text(form, "cv"));
		// loadAdapter creates a new instance (runs = 1) and stores it in the page data under
		// "echo".
		run(form, s("type", "loadAdapter") + s("class", EchoAdapter.class.getName()) + s("command", "first")
				+ s("saveAdapterAs", "echo") + toast("onDidLoad", "got {@value}"));
		assertEquals("got first:1", lastToast());
		EchoAdapter echo = (EchoAdapter) form.data.get("echo");
		assertSame(form, echo.parent);
		// "@echo" resolves to the stored instance, so its counter goes on to 2.
		run(form, s("type", "useAdapter") + s("class", "@echo") + s("command", "again") + toast("onDidLoad", "got {@value}"));
		assertEquals("got again:2", lastToast());
		// A custom action builds another instance, so the count starts again at 1.
		run(form, s("type", "custom") + s("adapterName", EchoAdapter.class.getName()) + s("command", "custom") + toast("onDidLoad", "got {@value}"));
		assertEquals("got custom:1", lastToast());
	}

	// J20: a switch picks the branch named by its case value, else default
	@Test
	public void switchRunsTheSelectedCase() throws Exception {
		XFORM form = page("");
		// The caseValue parameter names the key of the branch to run; "z" has no branch, so
		// default runs.
		run(form, s("type", "switch") + d("extra", d("parameter", s("caseValue", "b"))) + toast("b", "case b") + toast("default", "other"));
		assertEquals("case b", lastToast());
		run(form, s("type", "switch") + d("extra", d("parameter", s("caseValue", "z"))) + toast("b", "case b") + toast("default", "other"));
		assertEquals("other", lastToast());
	}

	// J20: condition YES/NO branches, break ending a sequence, named actions and delegation
	@Test
	public void conditionBreakAndNamedActions() throws Exception {
		XFORM form = page(d("actions", toast("hello", "named {@who}")) + d("components", d("inner", s("type", "panel") + s("pos", "0,0,10,10"))));
		// "&gt;" is the XML escape, so the condition text is "3 > 2".
		run(form, s("type", "condition") + d("extra", d("parameter", s("condition", "3 &gt; 2"))) + toast("YES", "yes") + toast("NO", "no"));
		assertEquals("yes", lastToast());
		// Non-numeric operands compare as text; "kim" differs from "lee", so the NO branch runs.
		run(form, s("type", "condition") + d("extra", d("parameter", s("condition", "kim == lee"))) + toast("YES", "yes") + toast("NO", "no"));
		assertEquals("no", lastToast());

		int before = ShadowToast.shownToastCount();
		// The break, with its condition YES, stops the sequence, so "two" never appears and only
		// one toast is added.
		run(form, s("type", "processsequence") + "<key>sequence</key><array><dict>" + s("type", "alert") + s("msg", "one")
				+ "</dict><dict>" + s("type", "break") + s("conditions", "YES") + "</dict><dict>" + s("type", "alert") + s("msg", "two")
				+ "</dict></array>");
		assertEquals(before + 1, ShadowToast.shownToastCount());
		assertEquals("one", lastToast());

		// An action given only actionName looks it up in the page's "actions" dict; its parameter
		// fills {@who}.
		run(form, s("actionName", "hello") + d("extra", d("parameter", s("who", "ann"))));
		assertEquals("named ann", lastToast());
		run(form, s("type", "callaction") + s("name", "hello") + d("extra", d("parameter", s("who", "bob"))));
		assertEquals("named bob", lastToast());
	}

	// J21: a validTest that fails stops the action; it passes when the field has focus
	@Test
	public void validTestGuardsTheAction() throws Exception {
		XFORM form = page(d("components", d("name", s("type", "textfield") + s("pos", "10,10,200,40"))
				+ d("other", s("type", "textfield") + s("pos", "10,60,200,40"))));
		String action = s("type", "alert") + s("msg", "saved") + s("resignFirstResponder", "NO")
				+ "<key>validTest</key><array><dict>" + s("validFunction", "isFirstResponder") + s("targetObject", "name") + "</dict></array>";
		// With the focus on the other field, the validTest fails and the alert never runs; the
		// latest toast stays null because none has been shown yet in this test.
		assertTrue(((View) form.objects.get("other")).requestFocus());
		run(form, action);
		assertNull(lastToast());
		assertTrue(((View) form.objects.get("name")).requestFocus());
		run(form, action);
		assertEquals("saved", lastToast());

		// a validation's condition: failing, its invalidAction runs instead of the button's action
		write("person.xml", "<dict>" + s("name", "") + "</dict>");
		String button = d("save", s("type", "button") + s("title", "Save") + s("pos", "10,10,100,40")
				+ d("action", s("type", "alert") + s("msg", "saved {@name}") + "<key>validTest</key><array><dict>"
						+ s("condition", "{@name} != ''") + toast("invalidAction", "name is empty") + "</dict></array>"));
		// A new page is pushed so it reads the rewritten file; an empty name makes "{@name} != ''"
		// fail.
		form = page(s("xmlData", "person.xml") + d("components", button));
		((View) form.objects.get("save")).performClick();
		assertEquals("name is empty", lastToast());
		write("person.xml", "<dict>" + s("name", "Kim") + "</dict>");
		form = page(s("xmlData", "person.xml") + d("components", button));
		((View) form.objects.get("save")).performClick();
		assertEquals("saved Kim", lastToast());
	}

	// J22: delay reruns the action later; a batch repeats on its interval; stopaction ends an endless one
	@Test
	public void delayRepeatingBatchAndStopaction() throws Exception {
		XFORM form = page("");
		// delay is in seconds: after 200 ms nothing is shown, and after 400 ms the 0.3 s delay has
		// passed.
		run(form, s("type", "alert") + s("msg", "late") + s("delay", "0.3"));
		later(200);
		assertNull(lastToast());
		later(200);
		assertEquals("late", lastToast());

		int before = ShadowToast.shownToastCount();
		String tick = "<key>actions</key><array><dict>" + s("type", "alert") + s("msg", "tick") + "</dict></array>";
		// The batch runs once at once (+1) and three more times at 0.2 s intervals (+4 within 2
		// s), so repeat counts runs after the first.
		run(form, s("type", "batch") + s("actionName", "tick") + s("repeat", "3") + s("interval", "0.2") + tick);
		assertEquals(before + 1, ShadowToast.shownToastCount());
		later(2000);
		assertEquals(before + 4, ShadowToast.shownToastCount());

		before = ShadowToast.shownToastCount();
		// A repeat of 0 keeps the batch running; after one second more than three ticks have
		// landed.
		run(form, s("type", "batch") + s("actionName", "beat") + s("repeat", "0") + s("interval", "0.2") + tick);
		later(1000);
		assertTrue(ShadowToast.shownToastCount() > before + 3);
		before = ShadowToast.shownToastCount();
		// stopaction names the batch by its actionName; at most one more tick may land after the
		// stop.
		run(form, s("type", "event") + s("command", "stopaction") + s("name", "beat"));
		later(2000);
		assertTrue(ShadowToast.shownToastCount() <= before + 1);
	}

	// J22: a loop expands eachAction for every item of its iterator
	@Test
	public void loopRunsEachItem() throws Exception {
		XFORM form = page("");
		Hashtable rec = new Hashtable();
		rec.put("names", new Object[] { "a", "b", "c" });
		int before = ShadowToast.shownToastCount();
		form.processAction(delegate, Pages.plist("<dict>" + s("type", "loop") + s("iterator", "@names")
				+ d("eachAction", s("type", "alert") + s("msg", "item {$sequence}")) + "</dict>"), rec);
		Pages.idle(300);
		assertEquals(before + 3, ShadowToast.shownToastCount());
		// $sequence counts from 0, so the third item reads "item 2".
		assertEquals("item 2", lastToast());
	}

	// J17: a local dataProvider with a template reshapes the data, runs the data's head action a
	// second later, and the setnewdata event rebinds the page
	@Test
	public void templateHeadActionAndSetNewData() throws Exception {
		// The data carries its own "action" entry, the head action the dataProvider runs.
		write("pair.xml", "<dict>" + s("first", "Kim") + s("last", "Lee") + toast("action", "head") + "</dict>");
		XFORM form = page(d("dataProvider", s("xmlData", "pair.xml") + d("template", s("name", "{@first} {@last}")))
				+ d("components", label("name", "name")));
		// The template builds "name" from "first" and "last" before the page binds.
		Pages.idle(300);
		assertEquals("Kim Lee", text(form, "name"));
		Pages.idle(1200);
		assertEquals("head", lastToast());

		// The new data also passes through the template, since the label shows "Ann Oh" built from
		// first and last.
		run(form, s("type", "event") + s("command", "setnewdata") + d("newData", s("first", "Ann") + s("last", "Oh")));
		Pages.idle(200);
		assertEquals("Ann Oh", text(form, "name"));
	}

	// J18: while a request runs, a second manager action is skipped unless syncronize is NO
	@Test
	public void managerRequestsAreGatedUntilTheResponse() throws Exception {
		File web = new File(folder, "web");
		web.mkdirs();
		int port = HttpStandIn.start(web);
		XFORM form = page("");
		String req = s("type", "manager") + s("xmlData", "http://127.0.0.1:" + port + "/q") + d("parameter", s("n", "1")) + toast("onDidLoad", "done {@n}");
		run(form, req);
		// The second request, with n = 2, arrives while the first is pending and is skipped: only
		// "done 1" appears.
		run(form, req.replace("<string>1</string>", "<string>2</string>"));
		Pages.idle(1000);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("done 1", lastToast());

		// With syncronize NO both requests run, bringing the toast count to 3.
		run(form, s("syncronize", "NO") + req);
		run(form, s("syncronize", "NO") + req);
		Pages.idle(1000);
		assertEquals(3, ShadowToast.shownToastCount());

		// a request that fails ends the wait too
		run(form, s("type", "manager") + s("xmlData", "missing.xml") + toast("onDidLoad", "none"));
		// The failed load must clear the gate, or the next request would be skipped and the count
		// would stay at 3.
		Pages.idle(500);
		run(form, req);
		Pages.idle(1000);
		assertEquals(4, ShadowToast.shownToastCount());
	}

	// J20: a selector picks the branch from the record; breakOnCase ends a sequence; passParameter hands on the page's parameter
	@Test
	public void selectorBreakOnCaseAndPassParameter() throws Exception {
		XFORM form = page(d("actions", toast("hello", "named {@who}")));
		// The selector resolves "@kind" from the record to pick a branch key; "_default" runs when
		// no branch matches.
		String cond = "<dict>" + s("type", "condition") + s("selector", "@kind") + toast("b", "branch b") + toast("_default", "fallback") + "</dict>";
		Hashtable rec = new Hashtable();
		rec.put("kind", "b");
		form.processAction(delegate, Pages.plist(cond), rec);
		assertEquals("branch b", lastToast());
		form.processAction(delegate, Pages.plist(cond), new Hashtable());
		assertEquals("fallback", lastToast());

		// breakOnCase "b" ends the sequence after that case runs, so "after" never appears.
		run(form, s("type", "processsequence") + "<key>sequence</key><array><dict>" + s("type", "switch") + s("breakOnCase", "b")
				+ d("extra", d("parameter", s("caseValue", "b"))) + toast("b", "case b") + "</dict><dict>" + s("type", "alert") + s("msg", "after")
				+ "</dict></array>");
		assertEquals("case b", lastToast());

		Hashtable param = new Hashtable();
		param.put("who", "eve");
		form.extraData = new Hashtable();
		form.extraData.put("parameter", param);
		// passParameter YES hands the page's extraData parameter to the named action, which fills
		// {@who} with "eve".
		run(form, s("type", "callaction") + s("name", "hello") + s("passParameter", "YES"));
		assertEquals("named eve", lastToast());
	}

	// J22: a loop off the main thread, and a cache action whose prebuilt page the next push takes
	@Test
	public void backgroundLoopAndCachedPage() throws Exception {
		XFORM form = page("");
		Hashtable rec = new Hashtable();
		rec.put("names", new Object[] { "a", "b" });
		form.processAction(delegate, Pages.plist("<dict>" + s("type", "loop") + s("iterator", "@names") + s("onMainThread", "NO")
				+ d("eachAction", s("type", "alert") + s("msg", "bg {$sequence}")) + "</dict>"), rec);
		Pages.idle(500);
		assertEquals(2, ShadowToast.shownToastCount());
		// Both items run off the main thread and in order, so "bg 1" is last.
		assertEquals("bg 1", lastToast());

		write("cached.xml", "<dict>" + s("title", "Cached") + "</dict>");
		String open = "<dict>" + s("type", "virtualactivity") + s("class", "XFORM") + s("plist", "cached.xml") + "</dict>";
		// The cache action builds the page ahead of time and keeps it in MANAGER.controllerHash
		// under its plist name, marked isCaching.
		run(form, s("type", "cache") + "<key>actions</key><array>" + open + "</array>");
		XController cached = (XController) MANAGER.controllerHash.get("cached.xml");
		assertTrue(cached.isCaching);
		// Running the same open action takes the cached controller rather than building a new one.
		form.processAction(delegate, Pages.plist(open), null);
		Pages.idle(1500);
		assertSame(cached, delegate.rootNavigator.currentController);
	}

	// J20: delegate forwards an action to a child page; executeAtTop reroutes a child's action to the top page
	@Test
	public void delegateAndExecuteAtTop() throws Exception {
		// A component of type "class" embeds a child XFORM page with its own actions; its
		// parentController is the form.
		XFORM form = page(d("actions", toast("top", "at top")) + d("components", d("child", s("type", "class") + s("class", "XFORM")
				+ s("pos", "0,0,200,100") + d("plistData", s("title", "Child") + d("actions", toast("hi", "child hi"))))));
		XController child = (XController) form.objects.get("child");
		assertSame(form, child.parentController);
		// delegate names a child component, and the action is looked up and run in that child's
		// actions.
		run(form, s("delegate", "child") + s("actionName", "hi"));
		assertEquals("child hi", lastToast());
		// executeAtTop reroutes the child's action to the top page, whose "actions" hold "top".
		run(child, s("executeAtTop", "YES") + s("actionName", "top"));
		assertEquals("at top", lastToast());
	}
}
