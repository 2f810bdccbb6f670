package fentero.ANDROID;

import android.content.Context;
import android.widget.ImageButton;

/**
 * Image button whose image level shows the pressed state (see XCustomPicker.TouchListener).
 */
public class XImageButton extends ImageButton {

	/**
	 * Same as ImageButton; only the type differs.
	 */
	public XImageButton(Context context) {
		super(context);
	}
}
