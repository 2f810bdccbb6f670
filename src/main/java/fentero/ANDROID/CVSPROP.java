package fentero.ANDROID;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads CSV text into a plist. The first line holds the column names; every further line becomes
 * a row dictionary keyed by them, and the rows are returned as {tabledata: [row, ...]}, the list
 * shape the lists and forms bind to. Fields may be quoted with '"' ("" is a quote inside a quoted
 * field, and a quoted field may span lines).
 */
public class CVSPROP {

	private Vector lines = new Vector();
	private int first = 0;
	private int last = -1;

	public CVSPROP(InputStream in) throws Exception {
		Reader reader = new BufferedReader(new InputStreamReader(in));
		Vector fields = new Vector();
		StringBuffer field = new StringBuffer();
		boolean quoted = false;
		int c;
		while ((c = reader.read()) != -1) {
			if (quoted) {
				if (c == '"') {
					// Looks one character ahead: a second quote is an escaped quote, anything else
					// ends the quoted part and is read again.
					reader.mark(1);
					int next = reader.read();
					if (next == '"') {
						field.append('"');
					}
					else {
						quoted = false;
						// The input ends right after a closing quote, so there is nothing to read
						// again.
						if (next == -1) break;
						reader.reset();
					}
				}
				else {
					field.append((char)c);
				}
			}
			else if (c == '"') {
				// A quote opens a quoted part anywhere in a field, so a,b"c,d"e is the two fields
				// a and bc,de.
				quoted = true;
			}
			else if (c == ',') {
				fields.add(field.toString());
				field = new StringBuffer();
			}
			else if (c == '\n') {
				fields.add(field.toString());
				field = new StringBuffer();
				lines.add(fields.toArray());
				fields = new Vector();
			}
			else if (c != '\r') {
				// '\r' is dropped outside quotes, so CRLF files split like LF files; inside quotes
				// it is kept.
				field.append((char)c);
			}
		}
		// A last line without a newline still counts; input ending in '\n' adds no empty line.
		if (field.length() > 0 || fields.size() > 0) {
			fields.add(field.toString());
			lines.add(fields.toArray());
		}
		in.close();
	}

	/**
	 * Limits the rows returned to "first,last": indexes of the data rows (the line after the
	 * column names is 0), both included; "first" alone runs to the end. null takes every row.
	 */
	public void setRange(String range) {
		if (range == null) return;
		String[] bounds = range.split(",");
		// A bound that is not a number throws NumberFormatException and leaves the earlier bounds
		// as they were.
		first = Integer.parseInt(bounds[0].trim());
		if (bounds.length > 1) last = Integer.parseInt(bounds[1].trim());
	}

	public Hashtable getPlist() throws Exception {
		Vector rows = new Vector();
		if (lines.size() > 0) {
			Object[] names = (Object[])lines.elementAt(0);
			for (int i = first; i < lines.size() - 1; i++) {
				// last below 0 means there is no upper bound.
				if (last >= 0 && i > last) break;
				Object[] values = (Object[])lines.elementAt(i + 1);
				// blank lines are skipped
				if (values.length == 1 && ((String)values[0]).length() == 0) continue;
				Hashtable row = new Hashtable();
				// A row shorter than the header leaves out the missing keys, and values past the
				// header are dropped; a repeated column name keeps its last value.
				for (int j = 0; j < names.length && j < values.length; j++) {
					row.put(((String)names[j]).trim(), values[j]);
				}
				rows.add(row);
			}
		}
		Hashtable plist = new Hashtable();
		plist.put("tabledata", rows.toArray());
		return plist;
	}
}
