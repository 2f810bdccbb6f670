/*
 * Builds the picker when constructed. It reads the row list and initial pick from the component
 * dictionary, turns the rows into title strings, and lays out a single-choice ListView above a
 * cancel button row. A row tap goes to pick, which stores the row in selectedData, writes it out
 * through applyResult and then runs closeAction against the same selectedData.
 */
package fentero.ANDROID;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One-column picker shown as a list inside an AlertDialog ("custompicker" with "columnType"
 * "list"). It reads XCustomPicker's first-column keys; tapping a row picks it at once: the pick is
 * kept under "first", written back through "objectkey", the dialog closes and "closeAction" runs,
 * as XCustomPicker's OK button does. A cancel button closes without a pick.
 */
public class XListPicker extends XLinearLayout {

	/**
	 * Either a String property name or a Hashtable of property name to expression; applyResult
	 * handles only these two kinds.
	 */
	private Object objectKey;
	private Hashtable closeAction;
	private Object[] firstList;
	private String firstDataColumnName;

	private AlertDialog dialog;
	private PROTO proto;

	/**
	 * Holds the pick under "first", seeded with firstInitData; closeAction and Hashtable objectKey
	 * expressions are resolved against it.
	 */
	private Hashtable selectedData;

	protected XListPicker(Context context, Hashtable data,
			AlertDialog dialog, PROTO proto) throws Exception {
		super(context);
		this.proto = proto;
		this.dialog = dialog;
		try {
			objectKey = MANAGER.getProp(data, "objectkey");
			closeAction = (Hashtable) MANAGER.getProp(data, "closeAction");

			// "values" wins over "firstList"; a firstDataProvider template then replaces both,
			// even when its "subfolders" is absent.
			firstList = (Object[]) MANAGER.getProp(data, "values");
			if (firstList == null) {
				firstList = (Object[]) MANAGER.getProp(data, "firstList");
			}
			Hashtable firstDataProvider = (Hashtable) MANAGER.getProp(data, "firstDataProvider");
			if (firstDataProvider != null) {
				Hashtable template = (Hashtable) firstDataProvider.get("template");
				if (template != null) {
					firstList = (Object[]) template.get("subfolders");
				}
			}
			// With no list from any source there are zero rows, so the loops and adapter still
			// work.
			if (firstList == null) {
				firstList = new Object[0];
			}
			String firstTitleColumnName = (String) MANAGER.getProp(data, "firstTitleColumnName");
			firstDataColumnName = (String) data.get("firstDataColumnName");
			String firstInitData = (String) MANAGER.getProp(data, "firstInitData");

			selectedData = new Hashtable();
			if (firstInitData != null) {
				selectedData.put("first", firstInitData);
			}

			String[] titles = new String[firstList.length];
			int selectedIndex = -1;
			for (int i = 0; i < firstList.length; i++) {
				Object o = firstList[i];
				String value;
				// row titles as XSpinner makes them
				if (MANAGER.isKindOfClass(o, "Hashtable")) {
					Object t = (firstTitleColumnName == null) ? null : ((Hashtable) o).get(firstTitleColumnName);
					titles[i] = (t == null) ? "" : t.toString();
					value = firstDataColumnName == null ? null : (String) ((Hashtable) o).get(firstDataColumnName);
				} else {
					titles[i] = (o == null) ? "" : o.toString();
					value = titles[i];
				}
				// The first matching row is selected. A dictionary row has a null value without
				// firstDataColumnName, so it never matches. With rows "A","B" and firstInitData
				// "B", row 1 is checked and scrolled to.
				if (selectedIndex < 0 && firstInitData != null && firstInitData.equals(value)) {
					selectedIndex = i;
				}
			}

			this.setOrientation(LinearLayout.VERTICAL);

			ListView list = new ListView(context);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.setAdapter(new ArrayAdapter<String>(context,
					android.R.layout.simple_list_item_single_choice, titles));
			if (selectedIndex >= 0) {
				list.setItemChecked(selectedIndex, true);
				list.setSelection(selectedIndex);
			}
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					pick(v.getContext(), position);
				}
			});
			// Height 0 with weight 1 lets the list take whatever height the button row leaves.
			this.addView(list, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1));

			XAbsLayout buttonLayout = new XAbsLayout(context);
			Hashtable cancelData = (Hashtable) data.get("cancelButton");
			// Without a "cancelButton" entry a default button is made, 100 units wide with 20-unit
			// side margins.
			if (cancelData == null) {
				cancelData = new Hashtable();
				cancelData.put("textcolor", "0,0,0,1");
				cancelData.put("type", "button");
				cancelData.put("title", "취소");
				cancelData.put("backgroundimage", "generalbutton.xml");
				View btn = proto.createButton(context, cancelData, dialog);
				buttonLayout.addViewToLeft(btn, 100, LayoutParams.WRAP_CONTENT, 20, 0, 20, 0);
			} else {
				View btn = proto.createButton(context, cancelData, dialog);
				buttonLayout.addView(btn, cancelData);
			}
			this.addView(buttonLayout, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		} catch (Exception e) {
			// Any failure while building is rethrown as a plain Exception with an "XListPicker:"
			// prefix.
			throw new Exception("XListPicker:" + e.toString());
		}
	}

	/**
	 * Same order as XCustomPicker's OK button: apply, dismiss, then closeAction.
	 */
	private void pick(Context context, int position) {
		try {
			// The whole row is stored, so a dictionary row stays a dictionary here; applyResult
			// extracts its column.
			selectedData.put("first", firstList[position]);
			applyResult();
			dialog.dismiss();
			if (closeAction != null) {
				Hashtable appliedData = (Hashtable) proto.evaluateAction(closeAction, selectedData, true);
				proto.doAction(context, appliedData);
			}
		} catch (Exception e) {
			// A failure after dismiss leaves the dialog closed, with only the toast to show the
			// error.
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A String key gets the picked row (its firstDataColumnName value for a dictionary row); a
	 * Hashtable maps each property name to an expression resolved against selectedData.
	 */
	private void applyResult() {
		if (objectKey == null) {
			return;
		}
		if (MANAGER.isKindOfClass(objectKey, "String")) {
			Object v = selectedData.get("first");
			// A dictionary row with firstDataColumnName "code" writes row.get("code"); a null
			// result leaves the property unchanged.
			if (MANAGER.isKindOfClass(v, "Hashtable") && firstDataColumnName != null) {
				v = ((Hashtable) v).get(firstDataColumnName);
			}
			if (v != null) {
				proto.setProperty((String) objectKey, v);
			}
		} else if (MANAGER.isKindOfClass(objectKey, "Hashtable")) {
			Hashtable keys = (Hashtable) objectKey;
			Enumeration e = keys.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				// Each expression is resolved separately, and keys whose result is null are
				// skipped, so their properties keep their old values.
				String v = (String) proto.resolveValue(selectedData, (String) keys.get(key));
				if (v != null) {
					proto.setProperty(key, v);
				}
			}
		}
	}
}
