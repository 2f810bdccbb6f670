package fentero.ANDROID;

import android.content.Context;

import java.util.Hashtable;

/**
 * The text field used on API level 13 and later.
 */
public class XEditTextEx extends XEditText {

	/**
	 * Adds nothing to XEditText; every argument is passed on.
	 */
	public XEditTextEx(Context context, Hashtable props, PROTO proto) {
		super(context, props, proto);
	}
}
