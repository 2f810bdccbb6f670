package fentero.ANDROID;

import android.content.Context;
import android.widget.ScrollView;

/**
 * Vertical scroller that wraps a page or a child form whose plist has a "contentsize", and the
 * sections of a list.
 */
public class XScrollLayout extends ScrollView {

	/**
	 * Adds nothing to ScrollView; only the type differs.
	 */
	public XScrollLayout(Context context) {
		super(context);
	}
}
