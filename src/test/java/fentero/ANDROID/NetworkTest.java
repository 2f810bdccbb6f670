package fentero.ANDROID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fentero.stubs.HttpStandIn;

/** Jobs J38 (multipart upload), J40 (XMLPROP load by URL and POST), J41 (debug server). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	private DELEGATE delegate;
	private File web;
	private String base;

	@Before
	public void setUp() throws Exception {
		delegate = Pages.start();
		web = new File(delegate.getFilesDir(), "web");
		web.mkdirs();
		base = "http://127.0.0.1:" + HttpStandIn.start(web);
		// Clearing makes index 0 this test's first request.
		HttpStandIn.received.clear();
	}

	@After
	public void tearDown() {
		// These settings are static, so they are reset to keep the tracing out of later tests.
		MANAGER.debug = 0;
		MANAGER.debugServer = null;
		HttpStandIn.stop();
	}

	private static String s(String key, String value) {
		return "<key>" + key + "</key><string>" + value + "</string>";
	}

	private static String d(String key, String body) {
		return "<key>" + key + "</key><dict>" + body + "</dict>";
	}

	private static void write(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	private void writePlist(String name, String dict) throws Exception {
		write(new File(web, name), ("<?xml version=\"1.0\"?><plist version=\"1.0\">" + dict + "</plist>").getBytes("UTF-8"));
	}

	/**
	 * The raw key/value XML is wrapped into one dictionary and passed with the delegate. No idle
	 * follows, so callers poll for the result themselves.
	 */
	private void run(XController c, String action) throws Exception {
		c.processAction(delegate, Pages.plist("<dict>" + action + "</dict>"), null);
	}

	private static Hashtable hash(String... kv) {
		Hashtable h = new Hashtable();
		// Arguments are key, value pairs; an odd count makes kv[i + 1] run past the end and throw.
		for (int i = 0; i < kv.length; i += 2) h.put(kv[i], kv[i + 1]);
		return h;
	}

	// J38: a custom action names XUploadAdapter; the file goes up as a multipart part under
	// uploadid, the progress dialog reaches 100 and closes, and the reply reaches onDidLoad
	@Test
	public void uploadThroughCustomActionReportsProgressAndHandsTheReplyOn() throws Exception {
		File photo = new File(delegate.getFilesDir(), "photo.jpg");
		byte[] bytes = new byte[50000];
		// Fills 50000 bytes with values that cycle through the byte range.
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
		write(photo, bytes);
		XFORM form = Pages.push(delegate, "<dict>" + s("title", "Up") + "</dict>");
		run(form, s("type", "custom") + s("class", "XUploadAdapter") + s("url", base + "/upload")
				+ s("fileName", photo.getPath()) + s("uploadid", "file") + d("onDidLoad", s("saveAs", "uploadReply")));
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		// Polls for up to 100 rounds of 100 ms, stopping once the reply has been saved under
		// uploadReply.
		for (int i = 0; i < 100 && MANAGER.gData.get("uploadReply") == null; i++) Pages.idle(100);
		// A short extra idle lets the dialog close after the reply arrives.
		Pages.idle(200);
		assertFalse(pd.isShowing());
		assertEquals(100, pd.getProgress());
		// The reply holds the uploaded part under the uploadid key, with its fileName and size.
		Hashtable part = (Hashtable) ((Hashtable) MANAGER.gData.get("uploadReply")).get("file");
		assertEquals("photo.jpg", part.get("fileName"));
		assertEquals(Integer.valueOf(bytes.length), part.get("size"));
		assertTrue(HttpStandIn.received.get(0).startsWith("POST /upload\n"));
	}

	// J38: xmlData is the target before url; without uploadid the upload fails, the dialog just closes
	@Test
	public void uploadPrefersXmlDataAndWithoutUploadIdOnlyClosesTheDialog() throws Exception {
		File f = new File(delegate.getFilesDir(), "a.txt");
		write(f, "abc".getBytes("UTF-8"));
		XFORM form = Pages.push(delegate, "<dict>" + s("title", "Up") + "</dict>");
		run(form, s("type", "custom") + s("class", "XUploadAdapter") + s("xmlData", base + "/first")
				+ s("url", base + "/second") + s("fileName", f.getPath()) + s("uploadid", "doc")
				+ d("onDidLoad", s("saveAs", "reply1")));
		for (int i = 0; i < 100 && MANAGER.gData.get("reply1") == null; i++) Pages.idle(100);
		// xmlData and url are both given, yet only one request arrives, and it goes to /first.
		assertEquals(1, HttpStandIn.received.size());
		assertTrue(HttpStandIn.received.get(0).startsWith("POST /first\n"));
		// A size of 3 is the length of "abc".
		assertEquals(Integer.valueOf(3), ((Hashtable) ((Hashtable) MANAGER.gData.get("reply1")).get("doc")).get("size"));

		run(form, s("type", "custom") + s("class", "XUploadAdapter") + s("url", base + "/upload")
				+ s("fileName", f.getPath()) + d("onDidLoad", s("saveAs", "reply2")));
		Dialog pd = ShadowDialog.getLatestDialog();
		// Without uploadid no reply is ever saved, so the loop waits for the dialog to close
		// instead.
		for (int i = 0; i < 100 && pd.isShowing(); i++) Pages.idle(100);
		assertFalse(pd.isShowing());
		assertNull(MANAGER.gData.get("reply2"));
		// The count is still 1, so the failed upload sent nothing.
		assertEquals(1, HttpStandIn.received.size());
	}

	// J40: a page plist from the stand-in's URL, reached through a map alias, shows as a page
	@Test
	public void pagePlistLoadedFromTheStandInUrlThroughTheMap() throws Exception {
		writePlist("page.plist", "<dict>" + s("title", "Remote") + d("components",
				d("hello", s("type", "label") + s("title", "From server") + s("pos", "10,10,300,30"))) + "</dict>");
		MANAGER.map.put("remotePage", base + "/page.plist");
		Hashtable page = MANAGER.loadPlist("remotePage", false);
		assertEquals("Remote", page.get("title"));
		XFORM form = new XFORM(delegate, page, null);
		delegate.rootNavigator.pushViewController(form, false);
		Pages.idle(500);
		assertEquals("Remote", delegate.rootNavigator.getTitle());
		assertEquals("From server", ((TextView) form.objects.get("hello")).getText().toString());
	}

	// J26: filedownload writes the served bytes under fileName in the files dir, then runs its
	// closeAction; a URL the server doesn't have writes nothing
	@Test
	public void fileDownloadWritesTheServedFileThenRunsCloseAction() throws Exception {
		write(new File(web, "a.bin"), new byte[] { 1, 2, 3 });
		write(new File(web, "b.txt"), "hello".getBytes("UTF-8"));
		XFORM form = Pages.push(delegate, "<dict>" + s("title", "Files") + "</dict>");
		for (String name : new String[] { "a.bin", "b.txt", "none.txt" }) {
			run(form, s("type", "filedownload") + s("url", base + "/" + name) + s("fileName", "/" + name)
					+ d("closeAction", s("type", "alert") + s("msg", "got " + name)));
			// Waits up to 20 rounds of 50 ms for each file's toast; for none.txt the whole second
			// passes, since no toast comes.
			for (int i = 0; i < 20 && !ShadowToast.showedToast("got " + name); i++) Pages.idle(50);
		}
		for (String name : new String[] { "a.bin", "b.txt" }) {
			assertTrue(ShadowToast.showedToast("got " + name));
			// fileName "/a.bin" lands directly in the files folder, where the bytes must match
			// what was served.
			assertArrayEquals(Files.readAllBytes(new File(web, name).toPath()),
					Files.readAllBytes(new File(delegate.getFilesDir(), name).toPath()));
		}
		assertFalse(ShadowToast.showedToast("got none.txt"));
		assertFalse(new File(delegate.getFilesDir(), "none.txt").exists());
	}

	// J40: a copy stored in the data holder under the name wins over the server; a missing URL gives null
	@Test
	public void storedCopyWinsOverTheServerAndMissingUrlGivesNull() throws Exception {
		writePlist("p.plist", "<dict>" + s("from", "server") + "</dict>");
		// The stored copy is keyed by the full URL that loadPlist is later given.
		MANAGER.dbAdapter.openDatabase().saveDataHolder(base + "/p.plist",
				"<plist><dict>" + s("from", "holder") + "</dict></plist>");
		assertEquals("holder", MANAGER.loadPlist(base + "/p.plist", false).get("from"));
		assertNull(MANAGER.loadPlist(base + "/none.plist", false));
	}

	// J40: XMLPROP(url, params) posts the fields in <post_params>; the reply is parsed
	@Test
	public void formPostThroughXmlpropReachesTheStandInWithItsFields() throws Exception {
		// "Kim & Lee" checks that an ampersand survives the post and the parsing of the reply.
		Hashtable reply = new XMLPROP(base + "/q", hash("id", "7", "name", "Kim & Lee")).getPlist();
		assertEquals("7", reply.get("id"));
		assertEquals("Kim & Lee", reply.get("name"));
		assertEquals("T", reply.get("X"));
		String body = HttpStandIn.received.get(0);
		assertTrue(body, body.startsWith("POST /q\n<post_params>"));
	}

	// J40: "@name" values are taken from the bundle or the variables; map aliases apply to posts
	@Test
	public void postValuesFromBundleOrVariablesAndMappedName() throws Exception {
		Bundle b = new Bundle();
		b.putString("who", "bundled");
		// "@who" is looked up in the Bundle, giving bundled.
		assertEquals("bundled", new XMLPROP(base + "/b", hash("user", "@who"), b).getPlist().get("user"));
		MANAGER.map.put("search", base + "/s");
		// This time the name is a map alias and "@who" is looked up in the Hashtable of variables.
		Hashtable reply = new XMLPROP("search", hash("user", "@who", "q", "x"), hash("who", "varied")).getPlist();
		assertEquals("varied", reply.get("user"));
		assertEquals("x", reply.get("q"));
		assertTrue(HttpStandIn.received.get(1).startsWith("POST /s\n"));
	}

	// J41: with debug 10000 every action and every loaded plist is posted to the debug server;
	// an action with its own debug key is not
	@Test
	public void debugModeTracesActionsAndLoadsToTheDebugServer() throws Exception {
		XFORM form = Pages.push(delegate, "<dict>" + s("title", "Dbg") + "</dict>");
		// The page's plistUrl becomes the name parameter of its trace post.
		form.plistUrl = "dbg.plist";
		writePlist("t.plist", "<dict>" + s("a", "b") + "</dict>");
		MANAGER.debug = 10000;
		MANAGER.debugServer = base + "/debug";
		run(form, s("saveAs", "traced") + s("marker", "first"));
		// debug NO on this action keeps it out of the trace.
		run(form, s("saveAs", "quiet") + s("marker", "second") + s("debug", "NO"));
		Hashtable loaded = MANAGER.loadPlist(base + "/t.plist", false);
		// A loaded plist gets a _tagId while tracing is on.
		assertNotNull(loaded.get("_tagId"));
		for (int i = 0; i < 100 && HttpStandIn.received.size() < 2; i++) Pages.idle(100);
		// Extra idle after two posts arrive lets any further post show up, so the count of 2 is
		// exact.
		Pages.idle(300);
		String all = HttpStandIn.received.toString();
		assertEquals(all, 2, HttpStandIn.received.size());
		assertTrue(all, all.contains("POST /debug?name=dbg.plist\n") && all.contains("first"));
		assertFalse(all, all.contains("second"));
		// A loaded plist is traced under its full URL, URL-encoded in the name parameter.
		assertTrue(all, all.contains("POST /debug?name=" + java.net.URLEncoder.encode(base + "/t.plist", "UTF-8")));
		assertTrue(all, all.contains("<key>a</key>"));
	}
}
