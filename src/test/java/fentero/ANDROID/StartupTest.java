/*
 * Drives launcher start-up through App, a DELEGATE subclass whose static root and code are copied
 * into rootPlistUrl and licenceCode before the base onCreate runs. Each test writes plist files
 * into the application's files directory, sets the build fingerprint and starts App. It then
 * inspects MANAGER's static state, the SYSTEMIFO and DATAHOLDER tables and the latest alert
 * dialog. setUp resets root and code and sends System.out into a buffer, so the printed licence
 * banner can be checked; tearDown puts the old stream back.
 */
package fentero.ANDROID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** Start-up jobs J1-J4: licence check rules, start without licence, first-run DB setup, update offer. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/** A launcher of a calling app: its own root plist and licence code. */
	public static class App extends DELEGATE {
		/**
		 * Static so that a test can set them before Robolectric builds the activity; setUp resets
		 * both before each test.
		 */
		static String root, code;

		@Override
		protected void onCreate(Bundle b) {
			// Assigned before super.onCreate, so the values are already in place when the base
			// class's onCreate runs.
			rootPlistUrl = root;
			licenceCode = code;
			super.onCreate(b);
		}
	}

	private ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream out;

	@Before
	public void setUp() throws Exception {
		App.root = "start.xml";
		App.code = null;
		out = System.out;
		System.setOut(new PrintStream(printed, true));
		// The shared start page that each test's start.xml can point at; its title Start and its
		// background image are what the tests assert on.
		file("home2.xml", "<dict><key>title</key><string>Start</string><key>backgroundimage</key><string>bg.png</string>"
				+ "<key>components</key><dict/></dict>");
	}

	@After
	public void tearDown() {
		System.setOut(out);
	}

	/**
	 * Wraps a dict in the plist header and writes it to the files directory, replacing any earlier
	 * file of that name. This lets a test change start.xml between two starts.
	 */
	private static void file(String name, String dict) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		FileOutputStream o = new FileOutputStream(f);
		o.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">" + dict + "</plist>").getBytes("UTF-8"));
		o.close();
	}

	private static String s(String key, String value) {
		return "<key>" + key + "</key><string>" + value + "</string>";
	}

	/**
	 * Builds and sets up App, then idles 300 ms so that work posted during start-up runs before
	 * the caller asserts.
	 */
	private static App start() throws Exception {
		App a = Robolectric.buildActivity(App.class).setup().get();
		Pages.idle(300);
		return a;
	}

	/**
	 * Runs a query on the shared database and returns its first row, or null when there is none;
	 * callers use the null to assert that a row is gone.
	 */
	private static Hashtable row(String sql) {
		Vector v = MANAGER.dbAdapter.openDatabase().getTableData(sql);
		return v.isEmpty() ? null : (Hashtable) v.firstElement();
	}

	@Test
	public void noLicenceCodePassesTheCheckAndTheAppRunsUnlicensed() throws Exception {
		// This test uses a generic fingerprint; the device tests below set a maker one instead.
		ShadowBuild.setFingerprint("generic/test");
		file("start.xml", "<dict>" + s("homepage", "home2.xml") + "</dict>");
		// The code is set only here, after setUp cleared it, so the banner line is followed by
		// this code.
		App.code = "ABCD-1234";
		App a = start();
		// without the app's used-file list no code is expected, so none matches
		assertNull(MANAGER.loadLicenceCode("usedFileList.txt", "ABCD-1234"));
		assertFalse(MANAGER.licenceValid);
		// The banner and the licence code are expected on consecutive lines.
		assertTrue(printed.toString().contains(PROTO.unlicencedBanner + "\nABCD-1234"));
		assertFalse(printed.toString().contains("Licenced Product"));
		assertFalse(a.isFinishing());
		assertEquals("Start", a.rootNavigator.getTitle());
		// the start page's background image goes into an empty global style
		assertEquals("bg.png", MANAGER.gStyle.get("backgroundimage"));
	}

	@Test
	public void onADeviceThePostFailsQuietlyAndTheFirstRunSetsUpTheDatabase() throws Exception {
		ShadowBuild.setFingerprint("maker/device");
		// The database plist: ddls create the table and insert adds one apple row, so each run of
		// this plist adds another apple.
		file("fruit.xml", "<dict><key>ddls</key><array><string>CREATE TABLE IF NOT EXISTS FRUIT (NAME TEXT)</string></array>"
				+ "<key>insert</key><array><string>INSERT INTO FRUIT VALUES ('apple')</string></array></dict>");
		file("start.xml", "<dict>" + s("homepage", "home2.xml") + s("systemversion", "1") + s("database", "fruit.xml") + "</dict>");
		App a = start();
		// Idles a further 500 ms before reading rows, so that work left on the looper by start-up
		// has run.
		Pages.idle(500);
		assertFalse(MANAGER.licenceValid);
		assertFalse(a.isFinishing());
		// Row 1 of SYSTEMIFO holds the system version, the install date and a start count; on a
		// first run the count is 1.
		Hashtable info = row("SELECT SYSTEMVERSION,INSTALLDT,ACTCNT FROM SYSTEMIFO WHERE ROW=1");
		assertEquals("1", info.get("SYSTEMVERSION"));
		assertEquals(MANAGER.getCurrentDate(), info.get("INSTALLDT"));
		assertEquals("1", info.get("ACTCNT"));
		assertEquals("apple", row("SELECT NAME FROM FRUIT").get("NAME"));
		// No dialog is expected on a first run.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// same version again: the count goes up, the tables stay
		MANAGER.dbAdapter.openDatabase().saveDataHolder("kept", "<plist><dict/></plist>");
		start();
		// ACTCNT goes from 1 to 2, and the holder saved just before the restart survives because
		// the version did not change.
		assertEquals("2", row("SELECT ACTCNT FROM SYSTEMIFO").get("ACTCNT"));
		assertNotNull(row("SELECT * FROM DATAHOLDER WHERE KEYNAME='kept'"));

		// a new version (from systemversion.txt when the root has none) drops the data holders and re-runs the db plist
		file("start.xml", "<dict>" + s("homepage", "home2.xml") + s("database", "fruit.xml") + "</dict>");
		// systemversion.txt gives 2, which differs from the stored 1, so this start takes the
		// new-version path.
		FileOutputStream o = new FileOutputStream(new File(a.getFilesDir(), "systemversion.txt"));
		o.write("2".getBytes());
		o.close();
		start();
		info = row("SELECT SYSTEMVERSION,ACTCNT FROM SYSTEMIFO");
		assertEquals("2", info.get("SYSTEMVERSION"));
		// The count keeps rising across versions: 1, then 2, then 3.
		assertEquals("3", info.get("ACTCNT"));
		assertNull(row("SELECT * FROM DATAHOLDER WHERE KEYNAME='kept'"));
		// The fruit plist ran again: CREATE TABLE IF NOT EXISTS kept the table and its insert
		// added a second apple, so there are 2 rows.
		assertEquals(2, MANAGER.dbAdapter.getTableData("SELECT NAME FROM FRUIT").size());
	}

	@Test
	public void anInstallBeforeTheDeadlineShowsTheExpiredAlert() throws Exception {
		ShadowBuild.setFingerprint("maker/device");
		file("start.xml", "<dict>" + s("homepage", "home2.xml") + s("systemversion", "1") + "</dict>");
		start();
		// Back-dates the install date after a first start, so that the second start's check finds
		// an install earlier than the deadline.
		MANAGER.dbAdapter.openDatabase().execSql("UPDATE SYSTEMIFO SET INSTALLDT='20000101'");
		start();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals("라이센스가 만료되었습니다. 애플리케이션을 다시 설치해주십시요.", shadowOf(alert).getMessage().toString());
		// ACTCNT stays at 1, so the expired start is not counted as a run.
		assertEquals("1", row("SELECT ACTCNT FROM SYSTEMIFO").get("ACTCNT"));
	}

	@Test
	public void startWithoutLicenceReadsStyleMapAndOrientation() throws Exception {
		ShadowBuild.setFingerprint("generic/test");
		file("start.xml", "<dict>" + s("homepage", "home.xml") + "</dict>");
		// The activity itself starts from home.xml; the rest of the test calls loadStartForm
		// directly with other roots.
		App a = start();
		file("g.xml", "<dict>" + s("which", "plain") + "</dict>");
		file("gv.xml", "<dict>" + s("which", "version") + "</dict>");
		file("map.xml", "<dict>" + s("alias.xml", "home2.xml") + "</dict>");
		// root2 names a plain global style, a style for this platform release, a map, landscape
		// orientation and caching; the release-specific style is expected to win, giving which =
		// version.
		file("root2.xml", "<dict>" + s("homepage", "home2.xml") + s("globalstyle", "g.xml")
				+ s("globalstyle_" + Build.VERSION.RELEASE, "gv.xml") + s("mapfile", "map.xml")
				+ s("orientation", "landscape") + s("caching", "YES") + "</dict>");
		try {
			// Returns the homepage form and, as side effects, applies the root's settings to
			// MANAGER and to the activity.
			XFORM form = DBAdapter.loadStartForm("root2.xml", a);
			assertEquals("home2.xml", form.plistUrl);
			assertEquals("Start", form.title);
			assertEquals("version", MANAGER.gStyle.get("which"));
			// The global style is also published in gData under gstyle.
			assertEquals(MANAGER.gStyle, MANAGER.gData.get("gstyle"));
			assertEquals("home2.xml", MANAGER.map.get("alias.xml"));
			assertTrue(MANAGER.plistCaching);
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
			// the map renames what is loaded after it
			assertEquals("Start", MANAGER.loadPlist("alias.xml", false).get("title"));
			// no global style and no map: the background image goes into an empty global style
			file("root3.xml", "<dict>" + s("homepage", "home2.xml") + "</dict>");
			assertEquals("Start", DBAdapter.loadStartForm("root3.xml", a).title);
			assertEquals("bg.png", MANAGER.gStyle.get("backgroundimage"));
			// Building an XMLPROP from the file name alone, with null arguments, loads home2.xml
			// as well and gives the same title.
			assertEquals("Start", new XMLPROP("home2.xml", null, (Hashtable) null).getPlist().get("title"));
		} finally {
			// plistCaching and map are static on MANAGER, so they are reset here to keep them out
			// of later tests.
			MANAGER.plistCaching = false;
			MANAGER.map = null;
		}
		try {
			// A null root is rejected with the message checked below.
			DBAdapter.loadStartForm(null, a);
			fail();
		} catch (Exception e) {
			assertEquals("FIRST URL NOT DEFINED", e.getMessage());
		}
	}

	@Test
	public void aNewPlatformVersionOffersTheDownloadInsteadOfTheLicenceCheck() throws Exception {
		ShadowBuild.setFingerprint("generic/test");
		// the installed app is the manifest's versionName 1.0
		file("start.xml", "<dict>" + s("homepage", "home2.xml") + s("updateUrl", "http://127.0.0.1/app.apk")
				+ s("platformversion", "2") + "</dict>");
		App a = start();
		// With a newer platform version and an updateUrl, start-up raises the offer dialog instead
		// of printing the unlicensed banner, yet the start page still loads.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertTrue(alert.isShowing());
		assertEquals("알림", shadowOf(alert).getTitle().toString());
		assertFalse(printed.toString().contains(PROTO.unlicencedBanner));
		assertEquals("Start", a.rootNavigator.getTitle());
		assertEquals("확인", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Pressing the positive button is expected to open the update URL with ACTION_VIEW and
		// finish the activity.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Pages.idle(100);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/app.apk", view.getDataString());
		assertTrue(a.isFinishing());

		// the same platform version: no offer, the licence check runs
		ShadowAlertDialog.reset();
		// The dialog state was reset just before, so an earlier dialog can't satisfy the null
		// check; platformversion 1.0 equals the versionName, so no offer is made and the banner is
		// printed.
		file("start.xml", "<dict>" + s("homepage", "home2.xml") + s("updateUrl", "http://127.0.0.1/app.apk")
				+ s("platformversion", "1.0") + "</dict>");
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(printed.toString().contains(PROTO.unlicencedBanner));
	}
}
