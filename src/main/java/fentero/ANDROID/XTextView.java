package fentero.ANDROID;

import android.content.Context;
import android.widget.TextView;

/**
 * Label of the forms; built and styled by the controller's createLabel.
 */
public class XTextView extends TextView {

	/**
	 * It has no props of its own, so text and styling come only from the caller.
	 */
	public XTextView(Context context) {
		super(context);
	}
}
