package fentero.ANDROID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * The activity of the app. Started by the launcher it opens the database, loads the start page
 * through the licence check and shows it in the root navigator; started by an "Activity" action it
 * shows the page named by its intent extras. The hooks (getCustom..., doCustomAction, ...) are the
 * app's extension points; an app overrides them in its own subclass.
 */
public class DELEGATE extends Activity {

	public XNavigationController rootNavigator;
	public String projectName;
	public boolean plistCaching = false;
	// the installed platform version (the manifest's versionName), which the root plist's
	// update offer compares
	public String platformVersion;

	// the root plist of the app, and its licence code (none: the app runs unlicensed)
	protected String rootPlistUrl = "root.xml";
	protected String licenceCode = null;

	// actions waiting for the result of an activity they started, by request code
	private Hashtable pendingActions = new Hashtable();
	private int lastRequestCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Intent intent = getIntent();
			String plist = intent.getStringExtra("plist");
			String plistData = intent.getStringExtra("plistData");

			if (plist == null && plistData == null) {
				// launcher start: the database comes first, every plist load asks it
				MANAGER.dbAdapter = new DBAdapter(this, "android.db", null);
				// plists reach it by reference, as the adapter "@dbAdapter"
				MANAGER.gData.put("dbAdapter", MANAGER.dbAdapter);
				// Read only on a launcher start; an activity started by an action leaves it null.
				platformVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				XFORM firstForm = MANAGER.dbAdapter.loadLicensedForm(rootPlistUrl, this, licenceCode);
				rootNavigator = new XNavigationController(this, firstForm);
			}
			else {
				// started by an action: the page comes from the extras
				if ("YES".equals(intent.getStringExtra("makehome"))) {
					// Records this activity as the delegate MANAGER takes its context and screen
					// size from.
					MANAGER.initDelegate(this);
				}
				String cls = intent.getStringExtra("class");
				String extraXml = intent.getStringExtra("extra");
				String backTitle = intent.getStringExtra("backTitle");
				String orientation = intent.getStringExtra("orientation");

				Hashtable pageData = null;
				if (plistData != null) {
					// plistData is plist XML text, read as UTF-8.
					pageData = new XMLPROP(new ByteArrayInputStream(plistData.getBytes("utf8"))).getPlist();
				}
				Hashtable extra = null;
				if (extraXml != null) {
					extra = new XMLPROP(new ByteArrayInputStream(extraXml.getBytes("utf8"))).getPlist();
				}

				// Any other orientation value leaves the requested orientation unchanged.
				if (orientation != null && orientation.equals("landscape")) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				else if (orientation != null && orientation.equals("portrait")) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}

				// the page class: XFORM unless "class" names another (a bare name is in this package)
				if (cls == null) cls = "XFORM";
				if (cls.indexOf(".") < 0) cls = "fentero.ANDROID." + cls;
				// The class needs a public constructor of exactly these five parameter types; the
				// page gets no navigator here, and the navigator is built just below.
				XController controller = (XController)Class.forName(cls)
						.getConstructor(Context.class, String.class, Hashtable.class, Hashtable.class, XNavigationController.class)
						.newInstance(this, plist, extra, pageData, null);
				controller.backTitle = backTitle;

				rootNavigator = new XNavigationController(this, controller);
			}

			// Both branches set rootNavigator before this line, so it is never null here.
			setContentView(rootNavigator.view);
		}
		catch (Exception e) {
			// Any failure in either branch is logged and ends the activity.
			MANAGER.log("DELEGATE start fail " + e.toString());
			finish();
		}
	}

	// a rotation keeps the activity (the manifest's configChanges): the navigator turns its frame
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (rootNavigator == null) return;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rootNavigator.moveLandscape();
		}
		else {
			rootNavigator.movePortrait();
		}
	}

	// the back key goes back in the navigator; at its root that finishes the activity
	@Override
	public void onBackPressed() {
		if (rootNavigator == null) {
			super.onBackPressed();
			return;
		}
		rootNavigator.goBack();
	}

	/**
	 * Results of the activities started by startActivityForAction: a child page's result goes to
	 * the current page; a picked or taken image is put under the action's "objectkey" of the page
	 * that asked for it, and then its "closeAction" runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// remove: each request code is answered once; a code that startActivityForAction did not
		// issue is ignored.
		Hashtable action = (Hashtable)pendingActions.remove(Integer.valueOf(requestCode));
		if (action == null) return;

		try {
			String actionType = (String)action.get("actionType");
			// No actionType: the action started a child page, and its result goes on whatever the
			// result code, a cancel included.
			if (actionType == null) {
				Hashtable result = new Hashtable();
				result.put("resultCode", String.valueOf(resultCode));
				String extraXml = intent != null ? intent.getStringExtra("extra") : null;
				if (extraXml != null) {
					result.put("extra", new XMLPROP(new ByteArrayInputStream(extraXml.getBytes("utf8"))).getPlist());
				}
				((PROTO)rootNavigator.currentController).processActivityResult(result);
			}
			else if (resultCode == RESULT_OK) {
				// Image actions act only on RESULT_OK, so a cancelled pick or shot runs no
				// closeAction.
				PROTO parent = (PROTO)action.get("parent");
				String objectKey = (String)action.get("objectkey");
				if (objectKey != null) {
					String image;
					if (actionType.equals("camera")) {
						// The camera writes to the file given when it was started, so that path is
						// stored; a picked image is stored as its content URI.
						image = ((File)action.get("file")).getPath();
					}
					else {
						image = intent.getData().toString();
					}
					Hashtable values = new Hashtable();
					values.put(objectKey, image);
					parent.setObjectValues(values);
				}
				parent.doAction(this, (Hashtable)action.get("closeAction"));
			}
		}
		catch (Exception e) {
			MANAGER.log("onActivityResult " + e.toString());
		}
	}

	/**
	 * Id of the app resource type/name, or -1 if there is none. A file extension on the name
	 * ("assets_forms_a.xml") is left out.
	 */
	public int getResourceID(String type, String name) {
		// dot > 0 keeps a name that starts with its only dot whole, e.g. "assets_forms_a.xml"
		// gives "assets_forms_a".
		int dot = name.lastIndexOf(".");
		if (dot > 0) name = name.substring(0, dot);
		int id = getResources().getIdentifier(name, type, getPackageName());
		// getIdentifier gives 0 when there is no such resource; callers get -1 instead.
		return id != 0 ? id : -1;
	}

	// the component that replaces a component of type "custom"
	public Hashtable getCustomComponent(Hashtable component, Hashtable record) throws Exception {
		return component;
	}

	// the view of a "customview" component that has no adapter, or null
	public View getCustomView(Context act, Hashtable component, Hashtable record, PROTO proto) throws Exception {
		return null;
	}

	// the view of a component of an unknown type without "class", or null
	public View getCustomController(Context act, PROTO proto, Hashtable component) throws Exception {
		return null;
	}

	// gives the data bound to a "customview" or "webview" component to the app
	public void setCustomViewData(Hashtable component, Hashtable data, PROTO proto) {
	}

	// adjusts a list cell built from a row template with "adjustListCell"
	public void adjustListCell(Hashtable spec, XAbsLayout cellLayout, Hashtable cellObjects) {
	}

	// the row height of a section with "calcurateRowHeight"
	public float calcurateRowHeight(Hashtable spec) {
		return 44;
	}

	// runs an app-specific "custom" action; a non-null result is applied to the page
	public Hashtable doCustomAction(Hashtable action) {
		return null;
	}

	// runs an update of extra.command "custom" on its target
	public void applyObjectData(Hashtable update, Object target) {
	}

	// the plist XML stored under keyName, or null
	public String selectDataHolder(String keyName) {
		return MANAGER.dbAdapter.getStoredData(keyName);
	}

	public void updateDataHolder(String keyName, String plistXml) {
		MANAGER.dbAdapter.openDatabase().saveDataHolder(keyName, plistXml);
	}

	/**
	 * Starts the activity for a result; the action is kept until the result comes back to
	 * onActivityResult.
	 */
	public void startActivityForAction(Intent intent, Hashtable action) {
		// Codes start at 1 and rise for the life of the activity, so two waiting actions never
		// share a key.
		lastRequestCode++;
		pendingActions.put(Integer.valueOf(lastRequestCode), action);
		startActivityForResult(intent, lastRequestCode);
	}

	/**
	 * Action "filedownload": its "url" is downloaded on a worker thread into the files directory
	 * under "fileName" (starting with "/"), then its "closeAction" runs on the page. A failed
	 * download writes no file and runs nothing.
	 */
	public void startDownload(final PROTO proto, final Hashtable action) {
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL((String)action.get("url")).openStream();
					try {
						// fileName is appended to the path as it is, so it must begin with "/".
						FileOutputStream out = new FileOutputStream(getFilesDir().getPath() + action.get("fileName"));
						MANAGER.copyStream(in, out);
						out.close();
					}
					finally {
						in.close();
					}
					// closeAction runs on the UI thread because it works on the page's views.
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								proto.doAction(DELEGATE.this, (Hashtable)action.get("closeAction"));
							}
							catch (Exception e) {
								MANAGER.log("startDownload closeAction " + e.toString());
							}
						}
					});
				}
				catch (Exception e) {
					MANAGER.log("startDownload " + action.get("url") + ":" + e.toString());
				}
			}
		}.start();
	}

	// action "makeroot": the page plistUrl becomes the root of the navigator, the old pages go
	public void makeNewRoot(String plistUrl) throws Exception {
		// The new form is built before the old views are removed, so a failing load throws with
		// the current pages still shown.
		XFORM form = new XFORM(this, plistUrl, null, null, rootNavigator);
		rootNavigator.contentView.removeAllViews();
		rootNavigator.InitNavigationController2(form);
	}

	// action "doMainAction": its "action" runs on the current page of this activity
	public void doMainAction(Hashtable action) {
		try {
			rootNavigator.currentController.doAction(this, (Hashtable)action.get("action"));
		}
		catch (Exception e) {
			MANAGER.log("doMainAction " + e.toString());
		}
	}

	// fileName starts with "/" and is relative to the files directory
	public void removeFile(String fileName) {
		new File(getFilesDir().getPath() + fileName).delete();
	}

	// removes the directory and everything in it
	public void removeDir(String dirName) {
		File dir = new File(getFilesDir().getPath() + dirName);
		// list() is null when the path is not a directory; the delete at the end then removes a
		// plain file of that name.
		String[] names = dir.list();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				File f = new File(dir, names[i]);
				if (f.isDirectory()) {
					// Recurses with the relative name, because removeDir adds the files directory
					// itself.
					removeDir(dirName + "/" + names[i]);
				}
				else {
					f.delete();
				}
			}
		}
		// A directory is deleted only once it is empty, so this comes after its contents.
		dir.delete();
	}

	// the POST body of a web view with encode "encryptedxml": the parameters as plist XML
	public String makeParameter(Hashtable parameters) {
		// No parameters give an empty body, not null.
		if (parameters == null) return "";
		return MANAGER.plistToXml(parameters);
	}

	public Drawable getImage(String name) throws Exception {
		return MANAGER.loadDrawable(name);
	}
}
