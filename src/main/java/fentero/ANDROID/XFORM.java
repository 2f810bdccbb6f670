package fentero.ANDROID;

import android.content.Context;

import java.util.Hashtable;

/**
 * A page built from the "components" of its plist: the start page and every page pushed with
 * class XFORM. Its data comes from the plist's "xmlData" or "dataProvider".
 */
public class XFORM extends PROTO {

	/**
	 * A page from an already loaded plist (the start page). The bundle becomes the form's
	 * arguments.
	 */
	public XFORM(Context act, Hashtable plistData, Hashtable bundle) throws Exception {
		// The cast picks the overload taking a String URL.
		super(act, (String)null, bundle, plistData);
	}

	public XFORM(Context act, String plistUrl, Hashtable formArgs, Hashtable plistData, XNavigationController nav) throws Exception {
		super(act, plistUrl, formArgs, plistData, nav);
	}

	public XFORM(Context act, String plistUrl, Hashtable formArgs, Hashtable plistData, XNavigationController nav, Hashtable properties) throws Exception {
		super(act, plistUrl, formArgs, plistData, nav, properties);
	}

	/**
	 * Runs the same loading as the first build.
	 */
	public void reloadData() throws Exception {
		loadData();
	}

	/**
	 * Builds the page on its view: title and prompt, then the components (reusing the children
	 * of a compiled layout by name), then the data.
	 */
	@Override
	public void initWithPlist() throws Exception {
		// A plist that is already set is kept; only a missing one comes from plistData.
		if (plist == null) plist = plistData;
		// its "onActivityResult" handler, which processActivityResult reads
		responseDict = plist;

		setTitle((String)plist.get("title"));
		prompt = (String)plist.get("prompt");

		// A view that is already set is filled, not replaced.
		if (view == null) view = new XAbsLayout(act, plist, this);

		// The components must exist before loadData, which applies the data to them.
		Hashtable components = drawComponents(act, view, plist, null, data);
		if (components != null) {
			registerComponents(components);
			objects.putAll(components);
		}

		loadData();
	}

	// the data of the dataProvider arrived: apply it to the page
	@Override
	public void afterLoadData(Object o, Hashtable p) throws Exception {
		// The data must be a Hashtable; anything else throws ClassCastException.
		reloadWithData((Hashtable)o);
	}

	@Override
	public void afterReloadData(Object o, Hashtable p) throws Exception {
		reloadWithData((Hashtable)o);
	}
}
