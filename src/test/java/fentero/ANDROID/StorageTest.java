/*
 * Exercises DBAdapter both through page actions and directly. The action tests start the launcher,
 * push a blank XFORM with Pages.push and feed plist-built actions to processAction through run.
 * They then read results from MANAGER.dbAdapter, or from MANAGER.gData, where onDidLoad's saveAs
 * stores a command's result. The API tests open their own named database files on the test
 * application, so their tables are apart from the launcher's.
 */
package fentero.ANDROID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs J36 (SQL through the executeSql action and DBAdapter's commands) and J37 (DBAdapter's API). */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	private static String s(String key, String value) {
		return "<key>" + key + "</key><string>" + value + "</string>";
	}

	/**
	 * Wraps an already-built body as a nested dict; an empty body gives an empty dict, which the
	 * no-sql selectlist case uses.
	 */
	private static String d(String key, String body) {
		return "<key>" + key + "</key><dict>" + body + "</dict>";
	}

	/**
	 * Builds a key followed by an array of string items; a call with no items gives an empty
	 * array.
	 */
	private static String a(String key, String... items) {
		StringBuilder b = new StringBuilder("<key>" + key + "</key><array>");
		for (String i : items) b.append("<string>").append(i).append("</string>");
		return b.append("</array>").toString();
	}

	/**
	 * Wraps the action fragment in a dict and runs it on page c, passing null as the third
	 * argument.
	 */
	private static void run(DELEGATE delegate, XController c, String action) throws Exception {
		c.processAction(delegate, Pages.plist("<dict>" + action + "</dict>"), null);
	}

	/**
	 * Joins the NAME of each row with a trailing comma, so the rows kiwi and pear give
	 * "kiwi,pear,".
	 */
	private static String names(Vector rows) {
		StringBuilder b = new StringBuilder();
		for (Object r : rows) b.append(((Hashtable) r).get("NAME")).append(",");
		return b.toString();
	}

	// J36: the executeSql action runs its sqls, then its sqlFile (a plist of ddls and inserts)
	@Test
	public void executeSqlActionRunsSqlsThenTheSqlFile() throws Exception {
		DELEGATE delegate = Pages.start();
		// The file inserts into FRUIT, which only the action's own sqls create, so the inserts can
		// succeed only if the sqls run first.
		FileOutputStream out = new FileOutputStream(new File(delegate.getFilesDir(), "fruit.plist"));
		out.write(("<plist><dict>" + a("ddls", "CREATE TABLE IF NOT EXISTS BOX (N INTEGER)")
				+ a("insert", "INSERT INTO FRUIT VALUES ('pear')", "INSERT INTO BOX VALUES (3)") + "</dict></plist>").getBytes("UTF-8"));
		out.close();
		XFORM form = Pages.push(delegate, "<dict>" + s("title", "Sql") + "</dict>");
		run(delegate, form, s("type", "executeSql") + a("sqls", "CREATE TABLE FRUIT (NAME TEXT)", "INSERT INTO FRUIT VALUES ('kiwi')")
				+ s("sqlFile", "fruit.plist"));
		// ROWID order puts kiwi, inserted by the sqls, ahead of pear from the file.
		assertEquals("kiwi,pear,", names(MANAGER.dbAdapter.getTableData("SELECT NAME FROM FRUIT ORDER BY ROWID")));
		// An INTEGER column value is read back as the string 3.
		assertEquals("3", ((Hashtable) MANAGER.dbAdapter.getTableData("SELECT N FROM BOX").get(0)).get("N"));
	}

	// J36: a batch stops at its first failing statement
	@Test
	public void sqlBatchStopsAtTheFirstFailure() throws Exception {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication(), "batch.db", null).openDatabase();
		// The third statement names a missing table; the fourth would add b.
		db.executeSqls(new Object[]{"CREATE TABLE T (NAME TEXT)", "INSERT INTO T VALUES ('a')", "INSERT INTO NOPE VALUES (1)",
				"INSERT INTO T VALUES ('b')"});
		// T holds only a, so the batch stopped at the failure rather than skipping it.
		assertEquals(1, db.getArrayData("SELECT * FROM T").length);
	}

	// J36: the app's DBAdapter as a page's adapter (class "@dbAdapter"): executeSql with
	// extra.parameter then onDiDLoad; selectlist gives tabledata of string values, without sql
	// nothing; selectrecord the first row's columns, with no rows an empty record
	@Test
	public void dbAdapterCommandsFromActions() throws Exception {
		DELEGATE delegate = Pages.start();
		XFORM form = Pages.push(delegate, "<dict>" + s("title", "Db") + "</dict>");
		// The custom action runs executeSql with extra.parameter's sqls, then its onDiDLoad
		// action, an alert that the test expects to surface as a toast.
		run(delegate, form, s("type", "custom") + s("class", "@dbAdapter") + s("command", "executeSql")
				+ d("extra", d("parameter", a("sqls", "CREATE TABLE CITY (NAME TEXT, POP INTEGER)",
						"INSERT INTO CITY VALUES ('Seoul', 9)", "INSERT INTO CITY VALUES ('Busan', 3)")))
				+ d("onDiDLoad", s("type", "alert") + s("msg", "created")));
		assertEquals("created", ShadowToast.getTextOfLatestToast());

		run(delegate, form, s("type", "useAdapter") + s("class", "@dbAdapter") + s("command", "selectlist")
				+ d("parameter", s("sql", "SELECT NAME, POP FROM CITY ORDER BY POP")) + d("onDidLoad", s("saveAs", "list")));
		// saveAs put the selectlist result into gData; its tabledata is ordered by POP, so Busan
		// (3) comes before Seoul (9).
		Object[] rows = (Object[]) ((Hashtable) MANAGER.gData.get("list")).get("tabledata");
		assertEquals(2, rows.length);
		assertEquals("Busan", ((Hashtable) rows[0]).get("NAME"));
		// POP is stored as an integer but read back as the string 3.
		assertEquals("3", ((Hashtable) rows[0]).get("POP"));
		// An empty parameter carries no sql, so nothing is saved under nosql.
		run(delegate, form, s("type", "useAdapter") + s("class", "@dbAdapter") + s("command", "selectlist")
				+ d("parameter", "") + d("onDidLoad", s("saveAs", "nosql")));
		assertNull(MANAGER.gData.get("nosql"));

		// selectrecord copies the first row's columns into the record and also keeps tabledata;
		// POP > 5 matches only Seoul.
		run(delegate, form, s("type", "useAdapter") + s("class", "@dbAdapter") + s("command", "selectrecord")
				+ d("parameter", s("sql", "SELECT NAME FROM CITY WHERE POP > 5")) + d("onDidLoad", s("saveAs", "rec")));
		Hashtable rec = (Hashtable) MANAGER.gData.get("rec");
		assertEquals("Seoul", rec.get("NAME"));
		assertEquals(1, ((Object[]) rec.get("tabledata")).length);

		// POP > 50 matches nothing, yet a record is still saved, with an empty tabledata array.
		run(delegate, form, s("type", "useAdapter") + s("class", "@dbAdapter") + s("command", "selectrecord")
				+ d("parameter", s("sql", "SELECT NAME FROM CITY WHERE POP > 50")) + d("onDidLoad", s("saveAs", "none")));
		assertEquals(0, ((Object[]) ((Hashtable) MANAGER.gData.get("none")).get("tabledata")).length);
	}

	// J37: data holders, images and serialized tables round-trip; missing keys give null; after
	// fclose a holder read opens the database again
	@Test
	public void holdersImagesAndTablesRoundTrip() throws Exception {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication(), "api.db", null).openDatabase();
		String xml = "<plist><dict><key>lang</key><string>ko</string></dict></plist>";
		// Saving the same key twice replaces the first value, so the read gives the en version.
		db.saveDataHolder("prefs", xml);
		db.saveDataHolder("prefs", xml.replace("ko", "en"));
		assertEquals(xml.replace("ko", "en"), db.getStoredData("prefs"));
		assertNull(db.getStoredData("missing"));
		// A key holding ?, = and commas is stored and read back unchanged.
		db.saveDataHolder("list.xml?ids=1,2", xml);
		assertEquals(xml, db.getStoredData("list.xml?ids=1,2"));
		// a key with no row falls back to the unpacked asset archive
		Field packed = DBAdapter.class.getDeclaredField("fileContents");
		packed.setAccessible(true);
		packed.set(db, new Hashtable(Collections.singletonMap("packed.xml", xml)));
		assertEquals(xml, db.getStoredData("packed.xml"));

		// A 4x3 red bitmap compressed to PNG; saveImage returns a bitmap of width 4 and the reload
		// has height 3, showing the bytes round-trip.
		Bitmap bm = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, png);
		assertEquals(4, db.saveImage("logo", png.toByteArray()).getWidth());
		Bitmap back = db.loadImage("logo");
		assertEquals(3, back.getHeight());
		assertNull(db.loadImage("nologo"));
		// A comma in the image key works as well.
		assertEquals(4, db.saveImage("logo,2", png.toByteArray()).getWidth());
		assertEquals(3, db.loadImage("logo,2").getHeight());

		Hashtable t = new Hashtable();
		// An array holding a string and an Integer; the loaded array must equal it element by
		// element.
		t.put("k", new Object[]{"v", Integer.valueOf(2)});
		db.saveSerializedTable("table", t);
		assertArrayEquals((Object[]) t.get("k"), (Object[]) db.loadSerializedTable("table").get("k"));
		assertNull(db.loadSerializedTable("none"));
		// After fclose, getStoredData is expected to open the database again and still return the
		// saved en value.
		db.fclose();
		assertEquals(xml.replace("ko", "en"), db.getStoredData("prefs"));
	}

	// J37: queries as a list, an array and a tabledata plist
	@Test
	public void queriesAsListArrayAndPlist() throws Exception {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication(), "q.db", null).openDatabase();
		db.execSql("CREATE TABLE P (A TEXT, B REAL)");
		db.execSql("INSERT INTO P VALUES ('x', 1.5)");
		// The test expects execSql on a missing table to return without throwing; P keeps its one
		// row.
		db.execSql("INSERT INTO NOPE VALUES (1)");
		// REAL 1.5 is read back as the string 1.5.
		assertEquals("1.5", ((Hashtable) db.getTableData("SELECT * FROM P").get(0)).get("B"));
		assertEquals("x", ((Hashtable) db.getArrayData("SELECT A FROM P")[0]).get("A"));
		// getPlistData wraps the same rows in a Hashtable under tabledata.
		assertEquals(1, ((Object[]) db.getPlistData("SELECT * FROM P").get("tabledata")).length);
	}
}
