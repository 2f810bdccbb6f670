package fentero.ANDROID;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Hashtable;

/**
 * Text field of the "textfield", "searchbar" and editable "textview" components. The controller's
 * createEditText applies the plist keys; this class keeps the field's binding to a record.
 */
public class XEditText extends EditText {

	/**
	 * props and proto are those of the latest initXEditText.
	 */
	Hashtable props;
	PROTO proto;

	// "YES" scales the font size given to setTextSize to the screen, as the navigation title is
	public String scaleFontSize;

	// the adapter of the list whose row holds this field, or null
	public Object listAdaptor;

	// the display format of the bound value (applied by the controller before setText)
	String format;

	String outlet;
	Hashtable outletRecord;
	/**
	 * True from lockUnlock(true) until lockUnlock(false); a reused field reads it to undo a lock.
	 */
	boolean locked;

	public XEditText(Context context, Hashtable props, PROTO proto) {
		super(context);
		initXEditText(context, props, proto);
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Only text typed by the user (the field has focus) goes into the record, so a
			// value set by the controller while a list row is rebound never reaches the record
			// of the row shown before.
			public void afterTextChanged(Editable s) {
				if (outlet != null && outletRecord != null && hasFocus())
					outletRecord.put(outlet, s.toString());
			}
		});
	}

	/**
	 * Also run on a field that is being reused: clears its binding and format and makes it
	 * editable again; createEditText then applies the plist keys anew.
	 */
	public void initXEditText(Context context, Hashtable props, PROTO proto) {
		this.props = props;
		this.proto = proto;
		this.outlet = null;
		this.outletRecord = null;
		this.format = null;
		// Only a locked field is changed, so an unlocked field keeps its focus settings.
		if (locked)
			lockUnlock(false);
	}

	@Override
	public void setTextSize(float size) {
		// Only the exact value "YES" scales; null or anything else leaves the size as given.
		if (scaleFontSize != null && scaleFontSize.equals("YES"))
			super.setTextSize(MANAGER.scaleFontSize(size));
		else
			super.setTextSize(size);
	}

	/**
	 * Locked, the text stays visible and scrollable but cannot take focus, a cursor or typing.
	 */
	public void lockUnlock(boolean lock) {
		locked = lock;
		setFocusable(!lock);
		setFocusableInTouchMode(!lock);
		setCursorVisible(!lock);
	}

	/**
	 * Takes focus and shows the soft keyboard once the field is in a window.
	 */
	public void becomeFirstResponder() {
		// post runs this after the current message, once the field can be in a window; a locked
		// field cannot take focus, so no keyboard opens.
		post(new Runnable() {
			public void run() {
				if (requestFocus()) {
					InputMethodManager imm = (InputMethodManager) getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
						imm.showSoftInput(XEditText.this, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
	}

	/**
	 * Binds the field to record[outlet]: typed text is put there. Replaces any earlier binding;
	 * a null outlet or record unbinds.
	 */
	public void setOutlet(String outlet, Hashtable record) {
		this.outlet = outlet;
		this.outletRecord = record;
	}

	public void setFormat(String format, Hashtable record) {
		this.format = format;
	}
}
