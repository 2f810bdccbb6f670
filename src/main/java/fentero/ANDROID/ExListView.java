package fentero.ANDROID;

import android.content.Context;
import android.widget.ExpandableListView;

/**
 * The list view of a flat XLIST (tableData); section lists use a plain ExpandableListView.
 */
public class ExListView extends ExpandableListView {

	/**
	 * Set once by the constructor.
	 */
	XLIST owner;

	public ExListView(Context context, XLIST owner) {
		super(context);
		this.owner = owner;
	}
}
