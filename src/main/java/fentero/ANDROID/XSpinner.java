package fentero.ANDROID;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Hashtable;

/**
 * Drop-down list. Rows are the items of a list in the same order: a String is shown as is, a
 * Hashtable by its title column. "fontsize" and "textcolor" of the style dictionary style the
 * rows, "backgroundcolor" the spinner.
 */
public class XSpinner extends Spinner {

	Object[] list;
	String titleColumnName;
	Hashtable style;

	/**
	 * A column of XCustomPicker; the picker sets the selection and the listener itself.
	 */
	public XSpinner(Context context, Hashtable style, Object[] list, String titleColumnName) {
		super(context);
		setList(context, style, list, titleColumnName);
	}

	/**
	 * The "spinner" component of a form.
	 */
	public XSpinner(Context context, Hashtable props, Hashtable record) {
		super(context);
		initXSpinner(context, props, record);
	}

	/**
	 * (Re)builds the component from its dictionary: rows from "values" (titles of Hashtable
	 * items under "titleName", default "title"). The row shown first is the one whose value equals
	 * record[objectKey], else "initData"; a Hashtable item's value is its "dataName" column. A
	 * chosen row's value is put into record under "objectKey".
	 */
	public void initXSpinner(Context context, Hashtable props, Hashtable record) {
		Object[] values = (Object[]) MANAGER.getProp(props, "values");
		String titleName = (String) MANAGER.getProp(props, "titleName");
		// Without "titleName", rows are titled by "title".
		if (titleName == null)
			titleName = "title";
		final String dataName = (String) MANAGER.getProp(props, "dataName");
		final String objectKey = (String) MANAGER.getProp(props, "objectKey");
		final Hashtable target = record;

		setList(context, props, values, titleName);

		String initData = (String) MANAGER.getProp(props, "initData");
		// The record's value wins over "initData" only when it is a String.
		if (record != null && objectKey != null && record.get(objectKey) instanceof String)
			initData = (String) record.get(objectKey);
		if (values != null && initData != null) {
			for (int i = 0; i < values.length; i++) {
				// The first match is shown; with none, the spinner stays on its first row.
				if (initData.equals(valueOf(values[i], dataName))) {
					setSelection(i);
					break;
				}
			}
		}

		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View v, int i, long k) {
				// list is the field, so after a rebuild i is checked against the current rows.
				if (target == null || objectKey == null || list == null || i < 0 || i >= list.length)
					return;
				Object value = valueOf(list[i], dataName);
				// Hashtable.put throws on null, so a row without a value is not written.
				if (value != null)
					target.put(objectKey, value);
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	private void setList(Context context, Hashtable style, Object[] list, String titleColumnName) {
		this.list = list;
		this.titleColumnName = titleColumnName;
		this.style = style;

		// A null list gives an empty spinner.
		String[] titles = new String[list == null ? 0 : list.length];
		for (int i = 0; i < titles.length; i++) {
			Object o = list[i];
			if (o instanceof Hashtable) {
				Object t = (titleColumnName == null) ? null : ((Hashtable) o).get(titleColumnName);
				titles[i] = (t == null) ? "" : t.toString();
			}
			else
				titles[i] = (o == null) ? "" : o.toString();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, titles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Styled on every call, as convertView may be a reused row.
				return applyStyle(super.getView(position, convertView, parent));
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return applyStyle(super.getDropDownView(position, convertView, parent));
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);

		int bgcolor = MANAGER.getColor(style, "backgroundcolor");
		// A -1 result is taken as no colour given.
		if (bgcolor != -1)
			setBackgroundColor(bgcolor);
	}

	private View applyStyle(View v) {
		if (style != null && v instanceof TextView) {
			TextView tv = (TextView) v;
			int textcolor = MANAGER.getColor(style, "textcolor");
			if (textcolor != -1)
				tv.setTextColor(textcolor);
			float fontsize = MANAGER.getReal(style, "fontsize", -1);
			// A size of 0 or less keeps the row's own size.
			if (fontsize > 0)
				tv.setTextSize(fontsize);
		}
		return v;
	}

	// a String item is its own value; a Hashtable item's value is its dataName column, or the
	// item itself without one
	private static Object valueOf(Object item, String dataName) {
		// Without dataName, a Hashtable item is itself the value.
		if (item instanceof Hashtable && dataName != null)
			return ((Hashtable) item).get(dataName);
		return item;
	}
}
