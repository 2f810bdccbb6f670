/*
 * Builds a toolbar button by wrapping one XButton and choosing its background once, in the
 * constructor, from the item's image keys. The outer layout listens for clicks on that inner
 * button and runs the item's action through the PROTO it was given.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Hashtable;

/**
 * Button of a toolbar or of the navigation bar's header: an XButton showing "title" in
 * "buttonTextColor", that runs "action" when tapped. Its background follows the button keys of
 * XCustomPicker ("backgroundimage", else "buttonimage"/"buttonimagepressed"), else barbutton.xml.
 */
public class XBarButtonItem extends LinearLayout implements XLayout, View.OnClickListener {

	private Context context;
	private PROTO proto;
	private Hashtable item;

	public XBarButtonItem(Context ctx, PROTO proto, Hashtable item) throws Exception {
		super(ctx);
		this.context = ctx;
		this.proto = proto;
		this.item = item;

		XButton b = new XButton(ctx, proto);
		b.setText((String) MANAGER.getProp(item, "title"));
		b.setTextColor(MANAGER.getColor(item, "buttonTextColor"));

		String normalImage = (String) MANAGER.getProp(item, "buttonimage");
		String pressedImage = (String) MANAGER.getProp(item, "buttonimagepressed");
		// Without a pressed image the selector gets the normal image for both states.
		if (pressedImage == null) {
			pressedImage = normalImage;
		}
		String bimage = (String) MANAGER.getProp(item, "backgroundimage");
		Drawable background;
		// "backgroundimage" takes precedence over the normal/pressed pair.
		if (bimage != null) {
			background = proto.getImage(bimage);
		} else if (normalImage != null) {
			background = MANAGER.getSelector(normalImage, pressedImage);
		} else {
			background = proto.getImage("barbutton.xml");
		}
		// A null drawable leaves XButton's own background unchanged.
		if (background != null) {
			b.setBackgroundDrawable(background);
		}

		b.setOnClickListener(this);
		addView(b, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
	}

	/**
	 * The layout table is ignored, so the view is added with default parameters.
	 */
	public void addView(View v, Hashtable h) {
		addView(v);
	}

	public void onClick(View v) {
		// The action is read when the tap happens, from the same item table kept at construction.
		Hashtable action = (Hashtable) MANAGER.getProp(item, "action");
		if (action != null) {
			try {
				proto.doAction(context, action);
			} catch (Exception e) {
				MANAGER.log("XBarButtonItem action error:" + e.toString());
			}
		}
	}
}
