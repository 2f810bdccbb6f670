package fentero.ANDROID;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Hashtable;

/**
 * Segmented control (type "segment"): one button per entry of "button" ({"title","value"}, as for
 * "radiobutton"), the one whose "value" equals the component's "value" selected. A tap selects a
 * segment, writes its value to "objectkey" and runs "action", as a picker does.
 */
public class XSegment extends LinearLayout implements View.OnClickListener {

	private Context context;
	private PROTO proto;
	private Hashtable props;
	private Object[] items;

	public XSegment(Context ctx, PROTO proto, Hashtable props) {
		super(ctx);
		initXSegment(ctx, proto, props);
	}

	/**
	 * Rebuilds the segments; safe to call again on a control that is already shown.
	 */
	public void initXSegment(Context ctx, PROTO proto, Hashtable props) {
		this.context = ctx;
		this.proto = proto;
		this.props = props;
		// Cleared first so calling this again does not add a second set of buttons.
		removeAllViews();
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundDrawable(image("segmentbg.xml"));

		items = (Object[]) MANAGER.getProp(props, "button");
		if (items == null) {
			items = new Object[0];
		}
		String value = (String) MANAGER.getProp(props, "value");
		int selected = -1;
		for (int i = 0; i < items.length; i++) {
			// Every entry of "button" must be a Hashtable, or the cast throws.
			Hashtable item = (Hashtable) items[i];
			XButton b = new XButton(ctx, proto);
			b.setText((String) item.get("title"));
			b.setOnClickListener(this);
			// Width 0 with weight 1 makes all segments equally wide.
			addView(b, new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1));
			if (value != null && value.equals(item.get("value"))) {
				selected = i;
			}
		}
		// -1 when no value matches: every segment gets the unselected background.
		select(selected);
	}

	private void select(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setBackgroundDrawable(image(i == index ? "segmentbutton2.xml" : "segmentbutton.xml"));
		}
	}

	private Drawable image(String name) {
		try {
			return proto.getImage(name);
		} catch (Exception e) {
			MANAGER.log("XSegment image error:" + name + ":" + e.toString());
			// A missing image leaves no background.
			return null;
		}
	}

	public void onClick(View v) {
		// The children are exactly the buttons in items order, so the child index is the item
		// index.
		int index = indexOfChild(v);
		select(index);
		String key = (String) MANAGER.getProp(props, "objectkey");
		if (key != null) {
			proto.setProperty(key, ((Hashtable) items[index]).get("value"));
		}
		Hashtable action = (Hashtable) MANAGER.getProp(props, "action");
		if (action != null) {
			try {
				proto.doAction(context, action);
			} catch (Exception e) {
				MANAGER.log("XSegment action error:" + e.toString());
			}
		}
	}

	/**
	 * A ViewGroup does not pass the flag on, so the segments are set one by one.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setEnabled(enabled);
		}
	}
}
