/*
 * Parses small XML strings with XMLPROP and asserts on the resulting Hashtables, Object[] arrays
 * and node query results. Input goes either through Pages.plist, which adds the plist header, or
 * through xml, which parses the text as given. Plist dicts come back with an order entry that
 * lists their keys. The last test writes a tree out with MANAGER.plistToXml and parses it back, so
 * both directions are checked together.
 */
package fentero.ANDROID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J39: XMLPROP parses plist and other XML and answers node queries; MANAGER.plistToXml writes plists back. */
@RunWith(RobolectricTestRunner.class)
public class XmlPropTest {

	/**
	 * Parses s exactly as given, with no plist header added, for the non-plist and round-trip
	 * cases.
	 */
	private static XMLPROP xml(String s) throws Exception {
		return new XMLPROP(new ByteArrayInputStream(s.getBytes("UTF-8")));
	}

	@Test
	public void plistParsesTypesOrderJsonAndTargets() throws Exception {
		// Strings are trimmed; hex and negative integers become Integer, long becomes Long and
		// real becomes Double; a string starting with # is parsed as JSON.
		Hashtable h = Pages.plist("<dict>\n <key>name</key> <string> Ann </string>\n"
				+ " <key>hex</key><integer>0x1f</integer><key>neg</key><integer>-3</integer>"
				+ "<key>big</key><long>5000000000</long><key>r</key><real>1.5</real>"
				+ "<key>sub</key><dict><key>order</key><string>y,x</string><key>x</key><string>1</string></dict>"
				+ "<key>list</key><array> <string>a</string><integer>2</integer><real>0.5</real>"
				+ "<array><string>in</string></array><dict/><string>#[1,\"b\"]</string></array>"
				+ "<key target=\"iphone\">ios</key><string>only</string>"
				+ "<key target=\"android,iphone\">droid</key><string>yes</string>"
				+ "<key>j</key><string>#{\"k\":1,\"o\":{\"p\":true},\"l\":[1,\"x\"]}</string></dict>");
		assertEquals("Ann", h.get("name"));
		// 0x1f is read as hex, giving 31.
		assertEquals(Integer.valueOf(31), h.get("hex"));
		assertEquals(Integer.valueOf(-3), h.get("neg"));
		assertEquals(Long.valueOf(5000000000L), h.get("big"));
		assertEquals(Double.valueOf(1.5), h.get("r"));
		Hashtable sub = (Hashtable) h.get("sub");
		assertEquals("y,x", sub.get("order"));
		assertEquals("1", sub.get("x"));
		Object[] list = (Object[]) h.get("list");
		assertEquals(6, list.length);
		assertEquals("a", list[0]);
		assertEquals(Integer.valueOf(2), list[1]);
		assertEquals(Double.valueOf(0.5), list[2]);
		assertArrayEquals(new Object[] { "in" }, (Object[]) list[3]);
		// Even an empty dict carries an order entry, which is empty.
		assertEquals("", ((Hashtable) list[4]).get("order"));
		// The JSON text after # becomes an array of Integer 1 and the string b.
		assertArrayEquals(new Object[] { 1, "b" }, (Object[]) list[5]);
		// A key with a target attribute is kept only when its list includes the current device:
		// ios is dropped and droid is kept.
		assertFalse(h.containsKey("ios"));
		assertEquals("yes", h.get("droid"));
		Hashtable j = (Hashtable) h.get("j");
		assertEquals(1, ((Number) j.get("k")).intValue());
		// A JSON true becomes the string YES.
		assertEquals("YES", ((Hashtable) j.get("o")).get("p"));
		assertEquals("x", ((Object[]) j.get("l"))[1]);
		// order lists each kept key in document order, each followed by a comma; the dropped ios
		// key is absent.
		assertEquals("name,hex,neg,big,r,sub,list,droid,j,", h.get("order"));

		// targetDevice is static, so the finally block restores it for later tests.
		String saved = MANAGER.targetDevice;
		MANAGER.targetDevice = "iphone";
		try {
			assertEquals("only", Pages.plist("<dict><key target=\"iphone\">ios</key><string>only</string></dict>").get("ios"));
		} finally {
			MANAGER.targetDevice = saved;
		}
		// a key with no typed value after it gets none, and leaves the next key its own
		Hashtable k = Pages.plist("<dict><key>a</key><true/><key>b</key><string>x</string><key>last</key></dict>");
		assertFalse(k.containsKey("a"));
		assertEquals("x", k.get("b"));
		assertEquals("b,", k.get("order"));
	}

	@Test
	public void emptyPlistWithTableDataAndAspxDiffgram() throws Exception {
		// Under a tabledata root, each tr in resultlist becomes a row Hashtable of its children,
		// stored under tabledata, and order names only that key.
		Hashtable t = xml("<tabledata><dict/><resultlist><tr><name>x</name></tr><tr><name>y</name></tr></resultlist></tabledata>").getPlist();
		assertEquals("tabledata", t.get("order"));
		Object[] rows = (Object[]) t.get("tabledata");
		assertEquals(2, rows.length);
		assertEquals("y", ((Hashtable) rows[1]).get("name"));

		// getPlistFromAspx reads a diffgram's NewDataSet: the repeated Table elements become an
		// array of records, and the repeated tag inside one record becomes an array of its values.
		Hashtable a = xml("<DataSet><diffgr:diffgram><NewDataSet><Table><id>1</id><tag>p</tag><tag>q</tag></Table>"
				+ "<Table><id>2</id></Table></NewDataSet></diffgr:diffgram></DataSet>").getPlistFromAspx();
		Object[] tables = (Object[]) ((Hashtable) a.get("NewDataSet")).get("Table");
		assertEquals(2, tables.length);
		assertEquals("2", ((Hashtable) tables[1]).get("id"));
		assertArrayEquals(new Object[] { "p", "q" }, (Object[]) ((Hashtable) tables[0]).get("tag"));
		// A document that is a single string is returned trimmed, under value.
		assertEquals("plain", xml("<string> plain </string>").getPlistFromAspx().get("value"));
	}

	@Test
	public void nodeQueries() throws Exception {
		String doc = "<result><list><tr id=\"1\"><name>a</name></tr><tr id=\"2\"><name>b</name></tr></list>"
				+ "<title lang=\"ko\">T</title></result>";
		XMLPROP x = xml(doc);
		// tr[@id=2] filters the children of /result/list by attribute, leaving only the second
		// row.
		Object[] recs = x.getRecordList("/result/list", "tr[@id=2]");
		assertEquals(1, recs.length);
		assertEquals("b", ((Hashtable) recs[0]).get("name"));
		assertEquals(2, x.getRecordList("/result/list", "tr").length);
		assertEquals("T", x.getNodeValue("/result/title"));
		assertEquals("T", x.getValue("/result/title", "def"));
		// For /result/list, which holds only elements, the default is returned.
		assertEquals("def", x.getValue("/result/list", "def"));
		assertEquals("ko", x.getNodeAttribute("/result/title", "lang"));
		// getAttributeValue takes the attribute name with its @ prefix.
		assertEquals("ko", x.getAttributeValue("/result/title", "@lang", "none"));
		assertEquals("2", x.getNodeAttribute("/result/list", "tr[@id=2]", "id"));
		assertNull(x.getNode("/result/list", "tr[@id=3]"));
		assertEquals("[tr, tr]", Collections.list(x.getNodeNames("/result/list")).toString());
		assertEquals("[1, 2]", Collections.list(x.getNodeAttributes("/result/list", "tr", "id")).toString());
		assertEquals(2, Collections.list(x.getNodeList("/result/list", "tr")).size());
		// A null node gives the string NULL, not null.
		assertEquals("NULL", x.getNodeValue((org.w3c.dom.Node) null));
		// getTempNode looks up tr/name starting from the row with id 1, giving that row's name a.
		assertEquals("a", x.getNodeValue(x.getTempNode("tr/name", x.getNode("/result/list", "tr[@id=1]"))));
		// getPair gives the root's children by name, with order listing list and then title.
		Hashtable pair = x.getPair();
		assertEquals("T", pair.get("title"));
		assertEquals("list,title,", pair.get("order"));
		// urlEncode turns the space into + and leaves ?, = and & alone.
		assertEquals("http://h/q?a=x+y&b=1", x.urlEncode("http://h/q?a=x y&b=1"));
		// Each of the two non-ASCII characters becomes two percent-escaped bytes.
		assertEquals("http://h/q?a=%C7%D1&b=%B1%DB", x.urlEncode("http://h/q?a=\uD55C&b=\uAE00"));
		// element values by path and filter; the current node's attributes, missing ones null
		assertEquals("T", x.getNodeValue("/result", "title"));
		assertEquals("[T]", Collections.list(x.getNodeValues("/result", "title")).toString());
		// setCurrentNode chooses the node that the one-argument getNodeAttribute reads from.
		x.setCurrentNode("/result/title");
		assertEquals("ko", x.getNodeAttribute("lang"));
		assertNull(x.getNodeAttribute("id"));
		// The whitespace text before the first i counts as a child, so three entries come back:
		// null, 1 and null.
		assertEquals("[null, 1, null]", Collections.list(xml("<r> <i id=\"1\"/><i/></r>").getNodeAttributes("id")).toString());
	}

	@Test
	public void plistToXmlReadsBackToTheSameTree() throws Exception {
		Hashtable inner = new Hashtable();
		inner.put("x", "y");
		// The test expects Boolean and plain Object values to be left out by plistToXml: skipped
		// goes from h, the Object drops out of v, and view is not written.
		inner.put("skipped", Boolean.TRUE);
		Vector v = new Vector();
		v.add("p");
		v.add(new Object());
		v.add(Integer.valueOf(2));
		Hashtable tree = new Hashtable();
		// The markup characters must be escaped on write and unescaped on read to come back
		// unchanged.
		tree.put("s", "a<b & c>");
		tree.put("r", Double.valueOf(2.25));
		tree.put("i", Integer.valueOf(-4));
		tree.put("l", Long.valueOf(5000000000L));
		tree.put("h", inner);
		// The Vector comes back as an Object[] array.
		tree.put("a", new Object[] { "q", Double.valueOf(0.5), inner, v });
		tree.put("view", new Object());

		Hashtable back = xml(MANAGER.plistToXml(tree)).getPlist();
		// Six keys remain once order is removed, s, r, i, l, h and a, because view was not
		// written.
		assertEquals(6, withoutOrder(back).size());
		assertEquals("a<b & c>", back.get("s"));
		assertEquals(Double.valueOf(2.25), back.get("r"));
		assertEquals(Integer.valueOf(-4), back.get("i"));
		assertEquals(Long.valueOf(5000000000L), back.get("l"));
		assertEquals("{x=y}", withoutOrder((Hashtable) back.get("h")).toString());
		Object[] a = (Object[]) back.get("a");
		assertEquals(4, a.length);
		assertEquals("q", a[0]);
		assertEquals(Double.valueOf(0.5), a[1]);
		assertEquals("{x=y}", withoutOrder((Hashtable) a[2]).toString());
		assertArrayEquals(new Object[] { "p", 2 }, (Object[]) a[3]);
	}

	/**
	 * Copies h and drops order, so the comparisons see only the data keys.
	 */
	private static Hashtable withoutOrder(Hashtable h) {
		Hashtable c = new Hashtable(h);
		c.remove("order");
		return c;
	}
}
