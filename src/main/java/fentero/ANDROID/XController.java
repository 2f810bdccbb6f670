package fentero.ANDROID;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.FutureTask;

/**
 * Base of every page controller (PROTO, and through it XFORM and XLIST). It holds the page state
 * the navigator reads, runs actions (processAction, implemented by PROTO, is the interpreter),
 * resolves "@name" / "{@name}" references against a record, and builds the simple widgets.
 */
public abstract class XController
{
	// hosting context; public because adapters in fentero.EXTENDED read it
	public Context act;
	// root layout of the page
	public XLayout view;
	// name -> component (views, child controllers, adapters)
	public Hashtable objects = new Hashtable();
	public Hashtable plist;
	public String plistUrl;
	public XNavigationController navigationController;
	public XController parentController;

	protected Vector animations;
	protected Vector pendingViews;
	protected Vector navigationStack;
	public Vector sensorLayouts = new Vector();
	protected Hashtable cache;
	protected Hashtable formState, fieldValues, formArgs;
	// the page's record: the source of its variables
	public Hashtable data;
	protected Hashtable pageData, templates, plistData, plistCache;
	protected String entityUrl, htmlUrl, html;

	// navigation bar
	public String title, prompt, hidenavbar, hidebackbtn, backTitle;
	public XLayout headerRight, headerLeft;
	public int[] tintColor;
	// left, top, width, height
	public int[] titleRect;
	public XController modalManager;
	public boolean modalRoot;
	// the dictionary the controller was built from, and the action that created it
	public Hashtable properties;
	public Hashtable actionPlist;
	public Object virtualActivity;
	public boolean isCaching;
	public Object myHashKey;

	protected Hashtable backAction;
	protected Hashtable dataProvider;
	protected String xmlData;
	protected String requestAction;
	protected Hashtable requestDict, responseDict, initData;
	// actionName -> repeating batch
	protected Hashtable runningActions, scheduledActions;
	protected boolean ignoreHorizontalAlign;
	// record handed to child components as "recorddata"
	protected Hashtable basehashtable;
	protected Hashtable extraData;
	protected MediaPlayer mediaPlayer;
	protected Hashtable dataTable;

	private Handler mainHandler;

	protected XController()
	{
	}

	//****************************************************************************/
	// Members PROTO implements

	protected abstract boolean processAction(Context c, Hashtable action, Hashtable record) throws Exception;

	protected abstract void applyComponentsData(Hashtable layoutDic, Hashtable pageDic, Hashtable adaptorDic, Hashtable data) throws Exception;

	public abstract Hashtable drawComponents(Context c, XLayout layout, Hashtable page, Hashtable adaptor, Hashtable data) throws Exception;

	//****************************************************************************/
	// Hooks

	public Drawable getImage(String name) throws Exception
	{
		return loadDrawable(name);
	}

	protected void releaseResources()
	{
	}

	/**
	 * Sets each named component (or, when no component has that name, the field of data) to its
	 * value. "order" is the plist's key list, not a value.
	 */
	public void setObjectValues(Hashtable values)
	{
		if (values == null)
			return;
		Enumeration e = values.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			if (key.equals("order"))
				continue;
			setProperty(key, values.get(key));
		}
	}

	protected void onViewWillAppear()
	{
	}

	protected void selectRow(int i)
	{
	}

	public void doViewWillAppear(boolean animated)
	{
		onViewWillAppear();
	}

	// before the page is covered or popped: the running view animations stop
	public void viewWillDisappear()
	{
		try {
			if (animations != null) {
				for (int i = 0; i < animations.size(); i++) {
					Object o = animations.get(i);
					if (o instanceof Animation)
						((Animation)o).cancel();
				}
				animations.clear();
			}
		} catch (Exception e) {
			MANAGER.log("viewWillDisappear " + e.toString());
		}
	}

	public void onLeave()
	{
	}

	public void onReturn(boolean refresh)
	{
		onViewWillAppear();
	}

	public void onPopToRoot()
	{
	}

	public void onPortrait()
	{
	}

	public void onLandscape()
	{
	}

	/**
	 * The page's "onDidLoad" action, run with the page's record. Activity-type pages run it after
	 * the push animation.
	 */
	public void runOnDidLoad(Hashtable config)
	{
		try {
			processOnDidLoadAction(config, data);
		} catch (Exception e) {
			MANAGER.log("runOnDidLoad " + e.toString());
		}
	}

	/**
	 * Runs config's "onDidLoad" with record as the record; without a config entry the page's own
	 * plist "onDidLoad" runs. An empty entry runs nothing.
	 */
	public void processOnDidLoadAction(Hashtable config, Hashtable record) throws Exception
	{
		Object o = null;
		if (config != null)
			o = config.get("onDidLoad");
		if (o == null && plist != null)
			o = plist.get("onDidLoad");
		// A config entry, even an empty one, hides the plist's own. Only a non-empty dictionary
		// runs, and processAction gets a copy, not the stored table.
		if (o instanceof Hashtable && ((Hashtable)o).size() > 0)
			processAction(act, new Hashtable((Hashtable)o), record);
	}

	/**
	 * Releases the drawables of the view tree (their callbacks hold the views) and the resources
	 * of the controller; repeating batches stop.
	 */
	public void unbindDrawables()
	{
		try {
			if (scheduledActions != null)
				scheduledActions.clear();
			if (view instanceof View)
				unbindViewDrawables((View)view);
		} catch (Exception e) {
			MANAGER.log("unbindDrawables " + e.toString());
		}
		// This is outside the try, so resources are released even when unbinding throws.
		releaseResources();
	}

	private void unbindViewDrawables(View v)
	{
		// A drawable's callback refers back to its view. Clearing it breaks that link for the
		// whole tree, depth first.
		if (v.getBackground() != null)
			v.getBackground().setCallback(null);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)v;
			for (int i = 0; i < g.getChildCount(); i++)
				unbindViewDrawables(g.getChildAt(i));
		}
	}

	public void childControllerAdded()
	{
	}

	public void registerComponents(Hashtable components)
	{
	}

	public void prepareComponents(Hashtable components)
	{
	}

	public void initComponents(Hashtable components)
	{
	}

	public void prepareView(View v, String name)
	{
	}

	public void initializeViews()
	{
	}

	public void reloadData() throws Exception
	{
		((PROTO)this).loadData();
	}

	//****************************************************************************/
	// Action engine

	/**
	 * Runs the action now. The record is the one the action was last run with ("sourceRecord"),
	 * if any. A null action does nothing.
	 */
	public void doAction(Context c, Hashtable a) throws Exception
	{
		if (a == null)
			return;
		Object rec = a.get("sourceRecord");
		// A missing or non-dictionary "sourceRecord" runs the action with no record.
		processAction(c, a, (rec instanceof Hashtable) ? (Hashtable)rec : null);
	}

	/**
	 * Runs the action once, delayMillis later, on the UI thread, and returns at once.
	 */
	public void doAction(final Context c, final Hashtable a, long delayMillis) throws Exception
	{
		if (a == null)
			return;
		// Posted to the main looper, so the action runs on the UI thread even when scheduled from
		// a worker. A failure is logged, not thrown to the caller.
		getMainHandler().postDelayed(new Runnable() {
			public void run()
			{
				try {
					doAction(c, a);
				} catch (Exception e) {
					MANAGER.log("delayed action error:" + e.toString());
				}
			}
		}, delayMillis);
	}

	public void executeAction(Context c, Hashtable a) throws Exception
	{
		doAction(c, a);
	}

	/**
	 * Runs the action named name of this page: an entry of the plist's "actions" dictionary, or a
	 * dictionary under that key of the plist, or of the global style. The parameters are its
	 * record.
	 */
	public void callAction(Context c, String name, Hashtable params) throws Exception
	{
		if (name == null)
			return;
		Object named = null;
		// Lookup order: the plist's "actions", then a top-level plist key, then the global style.
		// The first dictionary found wins.
		Hashtable actions = MANAGER.getDict(plist, "actions");
		if (actions != null)
			named = actions.get(name);
		if (!(named instanceof Hashtable) && plist != null)
			named = plist.get(name);
		if (!(named instanceof Hashtable) && MANAGER.gStyle != null)
			named = MANAGER.gStyle.get(name);
		if (!(named instanceof Hashtable)) {
			MANAGER.log("callAction: no action named " + name);
			return;
		}
		// The named action's references are resolved against params into a copy before it runs, so
		// the stored definition keeps its references.
		processAction(c, (Hashtable)applyAllVariables(named, params), params);
	}

	/**
	 * Runs each action of the sequence with the record; a false result ends the sequence, a
	 * failing action is only logged.
	 */
	public void processSequence(Object[] seq, Hashtable record) throws Exception
	{
		if (seq == null)
			return;
		for (int i = 0; i < seq.length; i++) {
			// Entries that are not dictionaries are skipped without ending the sequence.
			if (!(seq[i] instanceof Hashtable))
				continue;
			try {
				// A false result ends the sequence. A thrown exception is only logged, and the
				// sequence continues.
				if (!processAction(act, (Hashtable)seq[i], record))
					break;
			} catch (Exception e) {
				MANAGER.log("SEQUENCE ACTION FAIL : " + e.toString());
			}
		}
	}

	/**
	 * Re-runs the batch's "actions" every interval seconds on the UI thread. "repeat" counts the
	 * runs still to come (1 = this is the last, 0 = no end); the "stopaction" event sets it to 1.
	 * The batch stops too when another batch is scheduled under its actionName.
	 */
	public void scheduleBatch(final Context c, final Hashtable batch, float intervalSec) throws Exception
	{
		final String name = MANAGER.getStr(batch, "actionName");
		// Seconds become whole milliseconds, truncated: 0.25 gives 250, and anything under 0.001
		// gives 0, which reposts at once.
		final long ms = (long)(intervalSec * 1000);
		if (scheduledActions == null)
			scheduledActions = new Hashtable();
		if (runningActions == null)
			runningActions = new Hashtable();
		if (name != null) {
			scheduledActions.put(name, batch);
			runningActions.put(name, batch);
		}
		final Handler h = getMainHandler();
		h.postDelayed(new Runnable() {
			public void run()
			{
				// A newer batch under the same name, or a cleared scheduledActions (see
				// unbindDrawables), makes this one stop at its next run without running its
				// actions.
				if (name != null && scheduledActions.get(name) != batch)
					return;
				Object[] actions = MANAGER.getArray(batch, "actions");
				if (actions == null)
					actions = MANAGER.getArray(batch, "Actions");
				if (actions != null) {
					for (int i = 0; i < actions.length; i++) {
						try {
							// A false result ends only this run's list. The repeat count below
							// still decides whether the batch runs again.
							if (!processAction(c, (Hashtable)actions[i], null))
								break;
						} catch (Exception e) {
							MANAGER.log("BATCH ACTION FAIL : " + e.toString());
						}
					}
				}
				// A missing "repeat" reads as -1 and, like 1, ends the batch after this run. 0 is
				// never decremented, so that batch runs until it is replaced or cleared. With "3",
				// runs come at ms, 2*ms and 3*ms, writing 2, then 1, then stopping.
				int repeat = MANAGER.getInt(batch, "repeat", -1);
				if (repeat == 1 || repeat < 0) {
					// The entries are removed only while they still belong to this batch, so a
					// replacement scheduled in the meantime keeps its entries.
					if (name != null && scheduledActions.get(name) == batch) {
						scheduledActions.remove(name);
						runningActions.remove(name);
					}
					return;
				}
				if (repeat > 1)
					batch.put("repeat", "" + (repeat - 1));
				h.postDelayed(this, ms);
			}
		}, ms);
	}

	/**
	 * The "loop" action off the UI thread: each item of the iterator expands "eachAction"
	 * ("{$sequence}" is the item's index) and the expanded action runs on the UI thread; a false
	 * result ends the loop.
	 */
	public void runLoopInBackground(final Hashtable loop, final Hashtable record) throws Exception
	{
		// the loop's action has been through applyAllVariables: an "@name" iterator is its array
		Object it = loop.get("iterator");
		// The iterator must be an array, or an "@name" naming one. A plain string or any other
		// value fails this cast.
		final Object[] items = (Object[])((it instanceof Object[]) ? it : getRecordValue(record, (String)it));
		// eachAction is written out once as text, so every item parses its own fresh copy, which
		// processMacro fills from the item.
		final String xml = MANAGER.plistToXml((Hashtable)loop.get("eachAction"));
		if (items == null || xml == null)
			return;
		new Thread() {
			public void run()
			{
				for (int i = 0; i < items.length; i++) {
					try {
						String each = MANAGER.processMacro(xml, items[i], "");
						// Indices start at 0: the third item sees "{$sequence}" as "2".
						each = MANAGER.replaceStr(each, "{$sequence}", "" + i);
						final Hashtable t = new XMLPROP(new ByteArrayInputStream(each.getBytes())).getPlist();
						FutureTask<Boolean> task = new FutureTask<Boolean>(new java.util.concurrent.Callable<Boolean>() {
							public Boolean call() throws Exception
							{
								return processAction(act, t, record);
							}
						});
						getMainHandler().post(task);
						// The worker waits for each action to finish on the UI thread, so items
						// run strictly in order and a false result stops the rest.
						if (!task.get().booleanValue())
							break;
					} catch (Exception e) {
						MANAGER.log("BATCH ACTION FAIL : " + e.toString());
					}
				}
			}
		}.start();
	}

	/**
	 * The "manager" action: a request whose response is routed by its "_state_" to the action's
	 * branches (the response handling of PROTO).
	 */
	public void runManagerAction(Hashtable action) throws Exception
	{
		((PROTO)this).processLoadAction(action, "responseAction");
	}

	/**
	 * Prepares an "event" action. An event for this controller itself is delivered here (on the UI
	 * thread); the caller sends an event for another target itself.
	 */
	public void prepareEvent(final Object target, final Hashtable event) throws Exception
	{
		// Only an event addressed to this controller is delivered, and only when the controller
		// implements XEventReceiver.
		if (target != this || !(target instanceof XEventReceiver))
			return;
		Runnable r = new Runnable() {
			public void run()
			{
				try {
					((XEventReceiver)target).sendEvent(event);
				} catch (Exception e) {
					MANAGER.log("EVENT FAIL " + plistUrl + ":" + e.toString());
				}
			}
		};
		// On the UI thread, the event is delivered before this returns. From any other thread it
		// is queued, so the caller cannot rely on it having run.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			getMainHandler().post(r);
	}

	/**
	 * Result of DELEGATE.doCustomAction: its "action" (else the custom action's "closeAction") runs
	 * with the result as its record.
	 */
	public void applyCustomResult(Hashtable result, Hashtable action) throws Exception
	{
		// The result's own "action" wins over the custom action's "closeAction".
		Object next = result.get("action");
		if (!(next instanceof Hashtable) && action != null)
			next = action.get("closeAction");
		if (next instanceof Hashtable)
			processAction(act, new Hashtable((Hashtable)next), result);
	}

	public void reportAction(String type, int ms)
	{
		MANAGER.log("action:" + type + ":" + plistUrl);
	}

	// drops the focus and hides the soft keyboard
	public void resignFirstResponder()
	{
		try {
			// The window token comes from the focused view, so the keyboard is hidden before the
			// focus is cleared.
			Activity a = getActivity();
			View f = (a != null) ? a.getCurrentFocus() : null;
			if (f != null) {
				InputMethodManager imm = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
				f.clearFocus();
			}
		} catch (Exception e) {
			MANAGER.log("resignFirstResponder " + e.toString());
		}
	}

	public Object resolveAction(Hashtable action, Hashtable record, boolean flag) throws Exception
	{
		return applyAllVariables(action, record);
	}

	public Object evaluateAction(Hashtable action, Hashtable record, boolean flag) throws Exception
	{
		return resolveAction(action, record, flag);
	}

	// start-up pass over the root and map plists: their references are resolved
	public Object processPlist(Hashtable p, Hashtable record, boolean flag) throws Exception
	{
		return applyAllVariables(p, record);
	}

	//****************************************************************************/
	// Variables, records and conditions

	/**
	 * Deep copy of a Hashtable / Object[] / String tree where a string that is a whole "@name" is
	 * replaced by the record's value (a dictionary or array as is, anything else as text) and each
	 * "{@name}" inside a string by the value's text. Names that resolve to nothing stay as written.
	 */
	public Object applyAllVariables(Object tmpl, Hashtable rec) throws Exception
	{
		if (tmpl == null)
			return null;
		if (tmpl instanceof String)
			return substitute((String)tmpl, rec, true);
		if (tmpl instanceof Hashtable) {
			Hashtable src = (Hashtable)tmpl;
			// A new table is built at every level, so the template itself is never changed.
			Hashtable out = new Hashtable();
			Enumeration e = src.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				Object v = src.get(key);
				// the record a previous run attached is kept as it is, and so is a binding, which
				// names the field that binding reads
				if (key.equals("sourceRecord") || key.equals("bind"))
					out.put(key, v);
				else
					out.put(key, applyAllVariables(v, rec));
			}
			return out;
		}
		if (tmpl instanceof Object[]) {
			Object[] src = (Object[])tmpl;
			Object[] out = new Object[src.length];
			for (int i = 0; i < src.length; i++)
				out[i] = applyAllVariables(src[i], rec);
			return out;
		}
		// Numbers, booleans and any other leaves come back as the same instance, shared with the
		// template.
		return tmpl;
	}

	// the value of name in rec (in data when rec is null), else among the saved global values
	private Object findValue(String name, Hashtable rec)
	{
		// A null in rec, or in the page's data, does not end the search. The saved global values
		// are still consulted.
		Object v = lookupPath(name, (rec != null) ? rec : data);
		if (v == null)
			v = lookupPath(name, MANAGER.gData);
		return v;
	}

	// a key of the table, or a dotted path through tables and arrays ("a.b", "list.0.title")
	private static Object lookupPath(String name, Object root)
	{
		if (name == null || root == null)
			return null;
		// The whole name is tried as a key first, so a key that itself contains dots wins over the
		// path reading.
		if (root instanceof Hashtable) {
			Object v = ((Hashtable)root).get(name);
			if (v != null)
				return v;
		}
		if (name.indexOf('.') < 0)
			return null;
		Object cur = root;
		String[] parts = name.split("\\.");
		for (int i = 0; i < parts.length && cur != null; i++) {
			if (cur instanceof Hashtable)
				cur = ((Hashtable)cur).get(parts[i]);
			else if (cur instanceof Object[]) {
				try {
					// On an array, a segment is an index: "list.0.title" reads element 0, then its
					// "title". A non-number or out-of-range index gives null.
					cur = ((Object[])cur)[Integer.parseInt(parts[i])];
				} catch (Exception e) {
					cur = null;
				}
			} else
				cur = null;
		}
		return cur;
	}

	private static boolean isReference(String s)
	{
		// A reference is "@" plus at least one character, with no whitespace, brace or further
		// "@". "@a b" and "{@a}" are not whole references.
		if (s.length() < 2 || s.charAt(0) != '@')
			return false;
		for (int i = 1; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (Character.isWhitespace(ch) || ch == '{' || ch == '}' || ch == '@')
				return false;
		}
		return true;
	}

	// a whole "@name" that names nothing in rec or among the saved global values
	private boolean isUnbound(Hashtable rec, String expr)
	{
		return expr != null && isReference(expr) && findValue(expr.substring(1), rec) == null;
	}

	private static String text(Object v)
	{
		return (v instanceof String) ? (String)v : String.valueOf(v);
	}

	/**
	 * Resolves one string: a whole "@name" gives the value (containers only when keepObjects),
	 * else each "{@name}" is replaced by the value's text.
	 */
	private Object substitute(String s, Hashtable rec, boolean keepObjects)
	{
		if (s == null)
			return null;
		if (isReference(s)) {
			Object v = findValue(s.substring(1), rec);
			// An unknown name returns the string unchanged, so "@missing" stays "@missing" rather
			// than becoming null or empty.
			if (v == null)
				return s;
			if (keepObjects && (v instanceof Hashtable || v instanceof Object[]))
				return v;
			// an object with no text form (a saved adapter, a view) stays a reference, which
			// getAdapter and getTargetObject resolve
			if (!(v instanceof String || v instanceof Number || v instanceof Boolean))
				return s;
			return text(v);
		}
		int start = s.indexOf("{@");
		if (start < 0)
			return s;
		StringBuilder out = new StringBuilder();
		int pos = 0;
		// With name = "Ann", "Hi {@name}!" gives "Hi Ann!". An unknown name keeps "{@name}" as
		// written.
		while (start >= 0) {
			int end = s.indexOf('}', start);
			// An unclosed "{@" ends the scan. It and everything after it are copied as written.
			if (end < 0)
				break;
			Object v = findValue(s.substring(start + 2, end), rec);
			out.append(s, pos, start);
			if (v != null)
				out.append(text(v));
			else
				out.append(s, start, end + 1);
			pos = end + 1;
			start = s.indexOf("{@", pos);
		}
		out.append(s.substring(pos));
		return out.toString();
	}

	/**
	 * The text of "@name" (or of the "{@name}" references) in rec; unresolved references come back
	 * unchanged.
	 */
	public Object resolveVariable(Hashtable rec, String expr) throws Exception
	{
		return substitute(expr, rec, false);
	}

	// like resolveVariable, and a bare field name is a reference too; a field that rec lacks binds
	// an empty text
	public Object resolveBinding(Hashtable rec, String expr) throws Exception
	{
		// A bare field name gets the "@" prefix, so "price" is read as "@price".
		if (expr != null && expr.length() > 0 && expr.indexOf('@') < 0)
			expr = "@" + expr;
		// A missing field yields "" instead of the literal "@price", so the label shows nothing.
		if (isUnbound(rec, expr))
			return "";
		return resolveVariable(rec, expr);
	}

	/**
	 * The raw value a binding names in vars (a dictionary or array too); null when it names
	 * nothing. A string that is no reference is its own value.
	 */
	public Object resolveBinding(Hashtable vars, String expr, boolean flag) throws Exception
	{
		if (expr == null)
			return null;
		if (isReference(expr))
			return findValue(expr.substring(1), vars);
		return substitute(expr, vars, true);
	}

	// one expression against rec; null when a whole reference resolves to nothing
	public Object resolveValue(Hashtable rec, String expr)
	{
		if (expr == null)
			return null;
		if (isReference(expr)) {
			Object v = findValue(expr.substring(1), rec);
			return (v == null || v instanceof Hashtable || v instanceof Object[]) ? v : text(v);
		}
		return substitute(expr, rec, false);
	}

	// the value of a selector or size expression against rec; a literal comes back as it is
	public Object resolve(Hashtable rec, String expr)
	{
		// a whole "@name" that rec lacks gives null, so the callers fall back to their defaults
		if (isUnbound(rec, expr))
			return null;
		return substitute(expr, rec, true);
	}

	// title and prompt text with its references resolved
	public Object resolveText(Hashtable rec, String text)
	{
		return substitute(text, rec, false);
	}

	/**
	 * "@name" gives the raw value in rec (null when missing); anything else is returned literally.
	 */
	public Object getRecordValue(Hashtable rec, String expr) throws Exception
	{
		if (expr != null && isReference(expr))
			return findValue(expr.substring(1), rec);
		return expr;
	}

	/**
	 * The value of key or dotted path name ("@" allowed in front) in rec; with no record, among the
	 * saved global values.
	 */
	public Object lookupValue(String name, Hashtable rec)
	{
		if (name == null)
			return null;
		if (name.startsWith("@"))
			name = name.substring(1);
		// Unlike findValue, a null rec goes straight to MANAGER.gData. The page's data is not
		// consulted.
		return lookupPath(name, (rec != null) ? rec : MANAGER.gData);
	}

	// a list named in the record, or a saved global one
	public Object getDataList(String name, Hashtable rec) throws Exception
	{
		Object o = lookupValue(name, rec);
		// A record that lacks the name falls back to the saved global values.
		if (o == null && rec != null)
			o = lookupValue(name, null);
		return o;
	}

	/**
	 * Resolves the references left in a text from the page's record and the saved global values.
	 */
	public String replaceVariables(String s)
	{
		if (s == null)
			return null;
		// A null record makes findValue read the page's data, then the saved global values.
		return (String)substitute(s, null, false);
	}

	public String expandExpression(String s)
	{
		return replaceVariables(s);
	}

	public String resolveString(String s)
	{
		return replaceVariables(s);
	}

	public String expandMacros(String s)
	{
		return replaceVariables(s);
	}

	private static final String[] OPERATORS = { "==", "!=", "<=", ">=", "<", ">" };

	/**
	 * After variable substitution a condition is a plain value ("YES", "NO", ...), which is
	 * returned as it is, or one comparison "a OP b" (==, !=, <, >, <=, >=), compared as numbers
	 * when both sides are numbers, else as text; a comparison gives "YES" or "NO".
	 */
	public String evaluateCondition(String cond, Hashtable rec) throws Exception
	{
		if (cond == null)
			return "NO";
		String s = (String)substitute(cond.trim(), rec, false);
		// The operators are tried in this order, two-character ones first, so "a <= b" is not
		// split at "<" with "= b" left over. The first listed operator present wins, not the
		// leftmost one.
		for (int k = 0; k < OPERATORS.length; k++) {
			int at = s.indexOf(OPERATORS[k]);
			if (at < 0)
				continue;
			// A bare "@name" on either side survives the substitution above, because the whole
			// condition is no single reference, so it is resolved here.
			String a = operand(s.substring(0, at), rec);
			String b = operand(s.substring(at + OPERATORS[k].length()), rec);
			int cmp;
			try {
				// Two numeric sides compare as doubles, so "1.0 == 1" is YES and "10 > 9" is YES.
				// If either side fails to parse, text order applies, under which "10" sorts before
				// "9".
				cmp = Double.compare(Double.parseDouble(a), Double.parseDouble(b));
			} catch (NumberFormatException e) {
				cmp = a.compareTo(b);
			}
			boolean r;
			String op = OPERATORS[k];
			if (op.equals("=="))
				r = cmp == 0;
			else if (op.equals("!="))
				r = cmp != 0;
			else if (op.equals("<="))
				r = cmp <= 0;
			else if (op.equals(">="))
				r = cmp >= 0;
			else if (op.equals("<"))
				r = cmp < 0;
			else
				r = cmp > 0;
			return r ? "YES" : "NO";
		}
		// With no operator, the substituted text itself is returned, e.g. "YES", or an unresolved
		// "{@flag}" as written.
		return s;
	}

	// one side of a comparison: trimmed, a reference resolved, quotes removed
	private String operand(String s, Hashtable rec)
	{
		s = s.trim();
		if (isReference(s)) {
			Object v = findValue(s.substring(1), rec);
			if (v != null)
				s = text(v);
		}
		// Matching quotes around an operand are stripped, so 'abc' compares as abc. A lone quote
		// is kept.
		if (s.length() >= 2 && (s.startsWith("'") && s.endsWith("'") || s.startsWith("\"") && s.endsWith("\"")))
			s = s.substring(1, s.length() - 1);
		return s;
	}

	/**
	 * The "condition" action: its parameter's "condition" (or "conditions") evaluated as in
	 * evaluateCondition against the parameters.
	 */
	public boolean testCondition(Hashtable p) throws Exception
	{
		String cond = MANAGER.getStr(p, "condition");
		if (cond == null)
			cond = MANAGER.getStr(p, "conditions");
		if (cond == null)
			return false;
		// Only an exact "YES" passes. A plain value such as "yes" or "1" counts as false.
		return evaluateCondition(cond, p).equals("YES");
	}

	// case name of a "switch" action
	public String getCaseValue(Hashtable p) throws Exception
	{
		return MANAGER.getStr(p, "caseValue");
	}

	// references left in an evaluated parameter table are resolved from the page's record
	public Object evaluateObject(Hashtable p) throws Exception
	{
		return applyAllVariables(p, null);
	}

	/**
	 * A copy of the parameters where a whole "@name" naming a component of the page becomes its
	 * current value (text, or YES/NO for a check box or switch, the title of a radio group's
	 * choice).
	 */
	public Object prepareParameter(Hashtable p) throws Exception
	{
		if (p == null)
			return null;
		// The copy starts with every entry, so keys that are not replaced pass through unchanged.
		Hashtable out = new Hashtable(p);
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			Object v = p.get(key);
			// Only whole "@name" values are replaced. "{@name}" inside text, and names that match
			// no component, stay as written.
			if (!(v instanceof String) || !isReference((String)v))
				continue;
			Object component = objects.get(((String)v).substring(1));
			Object value = componentValue(component);
			if (value != null)
				out.put(key, value);
		}
		return out;
	}

	private static Object componentValue(Object component)
	{
		// This must stay ahead of the TextView test, or a check box would report its title instead
		// of YES/NO.
		if (component instanceof CompoundButton)
			return ((CompoundButton)component).isChecked() ? "YES" : "NO";
		if (component instanceof TextView)
			return ((TextView)component).getText().toString();
		if (component instanceof RadioGroup) {
			RadioGroup g = (RadioGroup)component;
			View b = g.findViewById(g.getCheckedRadioButtonId());
			if (b instanceof RadioButton)
				return ((RadioButton)b).getText().toString();
		}
		return null;
	}

	/**
	 * The component definition page[key]; a "@name" entry names one in the record.
	 */
	public Object getValueFromKey(Hashtable page, String key, Hashtable rec) throws Exception
	{
		if (page == null || key == null)
			return null;
		Object o = page.get(key);
		if (o instanceof String && isReference((String)o))
			return findValue(((String)o).substring(1), rec);
		return o;
	}

	public Object resolveComponent(Hashtable page, String key, Hashtable rec) throws Exception
	{
		return getValueFromKey(page, key, rec);
	}

	/**
	 * Formats a bound value with a printf-style "format" ("%d", "%.2f", "%s", ...); a number format
	 * applied to a value that is no number leaves the value as it is.
	 */
	public Object applyFormat(String fmt, String val, Hashtable comp, boolean flag) throws Exception
	{
		if (fmt == null || val == null || fmt.indexOf('%') < 0)
			return val;
		// "%%" is removed only to find the conversion letter; the full format is still used. In
		// "100%% of %d", the conversion found is d.
		String f = fmt.replace("%%", "");
		int at = f.indexOf('%');
		char conv = ' ';
		for (int i = at + 1; at >= 0 && i < f.length(); i++) {
			if (Character.isLetter(f.charAt(i))) {
				conv = f.charAt(i);
				break;
			}
		}
		if (conv == 'd' || conv == 'x' || conv == 'X' || conv == 'o') {
			try {
				// Integer conversions pass the value through double and truncate: "%d" with "12.7"
				// gives "12", and "%x" with "255" gives "ff".
				return String.format(Locale.US, fmt, (long)Double.parseDouble(val.trim()));
			} catch (NumberFormatException e) {
				return val;
			}
		}
		if (conv == 'f' || conv == 'e' || conv == 'E' || conv == 'g' || conv == 'G') {
			try {
				// "%.2f" with "3.14159" gives "3.14". Locale.US keeps the decimal point whatever
				// the device locale.
				return String.format(Locale.US, fmt, Double.parseDouble(val.trim()));
			} catch (NumberFormatException e) {
				return val;
			}
		}
		// Any other conversion, or none left after removing "%%", formats the text as it is: "%s
		// kg" with "5" gives "5 kg".
		return String.format(Locale.US, fmt, val);
	}

	public Object formatValue(String fmt, String val, Hashtable comp, boolean flag) throws Exception
	{
		return applyFormat(fmt, val, comp, flag);
	}

	// the records for which the filter condition is YES
	public Object[] filterRecords(Object[] records, String filter)
	{
		if (records == null || filter == null)
			return records;
		Vector kept = new Vector();
		for (int i = 0; i < records.length; i++) {
			try {
				Hashtable rec = (records[i] instanceof Hashtable) ? (Hashtable)records[i] : null;
				// A record that is no dictionary is tested against the page's data. A record whose
				// test throws is dropped.
				if (evaluateCondition(filter, rec).equals("YES"))
					kept.add(records[i]);
			} catch (Exception e) {
				MANAGER.log("filterRecords " + e.toString());
			}
		}
		return kept.toArray();
	}

	/**
	 * A Hashtable cannot hold null, so a null value removes the name.
	 */
	public void setVariable(String name, Object v, Hashtable vars)
	{
		if (name == null || vars == null)
			return;
		if (v == null)
			vars.remove(name);
		else
			vars.put(name, v);
	}

	/**
	 * "@name": an object saved in the record (the page's record when rec is null); else a
	 * component or child controller of this page, of its child controllers, or of its parents.
	 */
	public Object getTargetObject(String name, Hashtable rec) throws Exception
	{
		if (name == null)
			return null;
		if (isReference(name))
			return findValue(name.substring(1), rec);
		// A plain name is searched among this page's components, then depth first through its
		// child controllers, then up the parent chain with no record.
		Object o = findInChildren(name);
		if (o == null && parentController != null)
			o = parentController.getTargetObject(name, null);
		return o;
	}

	private Object findInChildren(String name)
	{
		Object o = objects.get(name);
		if (o != null)
			return o;
		Enumeration e = objects.elements();
		while (e.hasMoreElements()) {
			Object c = e.nextElement();
			// The controller itself is skipped, so a page listed in its own objects does not
			// recurse into itself.
			if (c instanceof XController && c != this) {
				o = ((XController)c).findInChildren(name);
				if (o != null)
					return o;
			}
		}
		return null;
	}

	// stores o under name in the record (the page's record when rec is null)
	public void saveObject(String name, Object o, Hashtable rec)
	{
		// A null object is ignored; it does not remove the entry.
		if (name == null || o == null)
			return;
		if (rec == null) {
			if (data == null)
				data = new Hashtable();
			rec = data;
		}
		rec.put(name, o);
	}

	public void saveObject(String name, Object o)
	{
		saveObject(name, o, null);
	}

	/**
	 * Writes a value to the named component (text, or on/off for a check box or switch); with no
	 * such component it becomes the field name of the page's record.
	 */
	public void setProperty(String name, Object v)
	{
		if (name == null)
			return;
		try {
			Object o = objects.get(name);
			// CompoundButton is tested before TextView because check boxes and switches are
			// TextViews too. In the other order, their label would be set to the value.
			if (o instanceof CompoundButton)
				((CompoundButton)o).setChecked("YES".equals(v));
			else if (o instanceof TextView)
				((TextView)o).setText((v == null) ? "" : text(v));
			else {
				if (data == null)
					data = new Hashtable();
				// A Hashtable cannot hold null, so a null value removes the field.
				if (v == null)
					data.remove(name);
				else
					data.put(name, v);
			}
		} catch (Exception e) {
			MANAGER.log("setProperty " + name + ":" + e.toString());
		}
	}

	/**
	 * Applies a picked value. A String key gets the value (its field path when it is a record); a
	 * dictionary key maps property names to expressions resolved against the picked record.
	 */
	public void applyObjectKey(Object objectKey, Object value, String path)
	{
		try {
			if (objectKey instanceof String) {
				Object v = value;
				if (value instanceof Hashtable && path != null)
					v = ((Hashtable)value).get(path);
				setProperty((String)objectKey, v);
			} else if (objectKey instanceof Hashtable) {
				Hashtable keys = (Hashtable)objectKey;
				Hashtable rec = (value instanceof Hashtable) ? (Hashtable)value : null;
				Enumeration e = keys.keys();
				while (e.hasMoreElements()) {
					String k = (String)e.nextElement();
					if (k.equals("order"))
						continue;
					Object v = resolveValue(rec, text(keys.get(k)));
					if (v != null)
						setProperty(k, v);
				}
			}
		} catch (Exception e) {
			MANAGER.log("applyObjectKey " + e.toString());
		}
	}

	/**
	 * The "update" command: the parameter's fields go into the page's record and the components
	 * are bound again.
	 */
	public void applyUpdate(Hashtable parameter) throws Exception
	{
		if (data == null)
			data = new Hashtable();
		// Fields of the same name are overwritten, and all others stay.
		data.putAll(parameter);
		// putAll also brings in the parameter's "order" key list. It is removed so it is not taken
		// for a field.
		data.remove("order");
		if (plist != null && plist.get("components") instanceof Hashtable)
			((PROTO)this).applyLayoutData(objects, (Hashtable)plist.get("components"), templates, data, -1);
	}

	//****************************************************************************/
	// Controllers and navigation

	public XNavigationController getNavigationController()
	{
		if (navigationController != null)
			return navigationController;
		return findNavigationController();
	}

	// the navigation controller of this controller or of the nearest parent that has one
	public XNavigationController findNavigationController()
	{
		XController c = this;
		while (c != null) {
			if (c.navigationController != null)
				return c.navigationController;
			c = c.parentController;
		}
		return null;
	}

	private static Class findControllerClass(String name)
	{
		// No class name, or "XWEB", builds an XFORM.
		if (name == null || name.equals("XWEB"))
			name = "XFORM";
		Class cls = null;
		try {
			cls = Class.forName(name);
		} catch (Exception e) {
		}
		// A simple name is tried as given, then in fentero.EXTENDED, then in fentero.ANDROID. The
		// first class found wins, so an EXTENDED class shadows an ANDROID one of the same name.
		if (cls == null && name.indexOf('.') < 0) {
			try {
				cls = Class.forName("fentero.EXTENDED." + name);
			} catch (Exception e) {
			}
		}
		if (cls == null && name.indexOf('.') < 0) {
			try {
				cls = Class.forName("fentero.ANDROID." + name);
			} catch (Exception e) {
			}
		}
		return cls;
	}

	private static Object construct(Class cls, Class[] types, Object[] args) throws Exception
	{
		// getDeclaredConstructor with setAccessible also reaches non-public constructors. A
		// missing signature raises NoSuchMethodException, which the callers catch to try the next
		// signature.
		Constructor k = cls.getDeclaredConstructor(types);
		k.setAccessible(true);
		try {
			return k.newInstance(args);
		} catch (InvocationTargetException e) {
			// The constructor's own exception is rethrown unwrapped, so callers see its original
			// type. An Error cause stays wrapped in the InvocationTargetException.
			Throwable t = e.getCause();
			if (t instanceof Exception)
				throw (Exception)t;
			throw e;
		}
	}

	/**
	 * Builds the controller an action names, at once (its view exists on return): class "class"
	 * (XFORM when none), page "plist" and "plistData", extra as its arguments, the action as its
	 * properties. A controller prebuilt by a "cache" action for the same page is taken instead.
	 */
	public XController makeController(Context c, Hashtable a, Hashtable extra) throws Exception
	{
		String url = MANAGER.getStr(a, "plist");
		if (url != null && MANAGER.controllerHash != null) {
			Object cached = MANAGER.controllerHash.get(url);
			// A cached controller is taken only while its view is attached to no parent. It is
			// removed from the hash, so it is handed out only once.
			if (cached instanceof XController && ((XController)cached).view instanceof View
					&& ((View)((XController)cached).view).getParent() == null) {
				MANAGER.controllerHash.remove(url);
				return (XController)cached;
			}
		}
		Class cls = findControllerClass(MANAGER.getStr(a, "class"));
		if (cls == null)
			throw new Exception("makeController: no class " + MANAGER.getStr(a, "class"));
		Hashtable pdata = MANAGER.getDict(a, "plistData");
		// the action's own "extra" (its parameter, a passed record) is the page's extra; the
		// caller's extra stands in when the action has none
		if (MANAGER.getDict(a, "extra") != null)
			extra = MANAGER.getDict(a, "extra");
		XController con;
		try {
			// The six-argument constructor takes the action as its properties. Classes without it
			// get the five-argument one, and applyProperties then sets what that constructor would
			// have read.
			con = (XController)construct(cls,
					new Class[] { Context.class, String.class, Hashtable.class, Hashtable.class, XNavigationController.class, Hashtable.class },
					new Object[] { c, url, extra, pdata, null, a });
		} catch (NoSuchMethodException e) {
			con = (XController)construct(cls,
					new Class[] { Context.class, String.class, Hashtable.class, Hashtable.class, XNavigationController.class },
					new Object[] { c, url, extra, pdata, null });
			applyProperties(con, a);
		}
		// These are set after construction, so the constructor itself does not see them through
		// these fields.
		con.properties = a;
		con.extraData = extra;
		con.myHashKey = url;
		return con;
	}

	// what PROTO's properties constructors read, for a class that has none
	private static void applyProperties(XController con, Hashtable a)
	{
		if (!(con instanceof PROTO))
			return;
		PROTO p = (PROTO)con;
		double[] pos = MANAGER.getRealArray(a, "pos");
		// Only the fourth entry of "pos" is read, as the start index. Shorter arrays leave
		// currentIndex alone.
		if (pos != null && pos.length > 3)
			p.currentIndex = (int)pos[3];
		String type = MANAGER.getStr(a, "type");
		// Any type containing "activity", in any case, marks the data as loaded.
		if (type != null && type.toLowerCase().indexOf("activity") >= 0)
			p.dataLoaded = true;
		p.html = MANAGER.getStr(a, "htmlData");
	}

	/**
	 * The child controller of a "class" component. An existing compiled layout is reused as its
	 * view when the class can take one; otherwise as makeController.
	 */
	public XController createClassController(View existing, Context c, Hashtable comp, Hashtable extra) throws Exception
	{
		if (existing instanceof XAbsLayout) {
			Class cls = findControllerClass(MANAGER.getStr(comp, "class"));
			if (cls != null) {
				String url = MANAGER.getStr(comp, "plist");
				Hashtable pdata = MANAGER.getDict(comp, "plistData");
				XController con = null;
				try {
					con = (XController)construct(cls,
							new Class[] { XAbsLayout.class, Context.class, String.class, Hashtable.class, Hashtable.class, XNavigationController.class, Hashtable.class },
							new Object[] { existing, c, url, extra, pdata, null, comp });
				} catch (NoSuchMethodException e) {
					try {
						con = (XController)construct(cls,
								new Class[] { XAbsLayout.class, Context.class, String.class, Hashtable.class, Hashtable.class },
								new Object[] { existing, c, url, extra, pdata });
						applyProperties(con, comp);
					} catch (NoSuchMethodException e2) {
						con = null;
					}
				}
				// con stays null when the class has neither layout constructor. makeController
				// then builds it with a view of its own.
				if (con != null) {
					con.properties = comp;
					con.extraData = extra;
					con.myHashKey = url;
					return con;
				}
			}
		}
		return makeController(c, comp, extra);
	}

	// before a new root: the navigator's controllers let go of their drawables
	public void releaseControllers()
	{
		XNavigationController nav = getNavigationController();
		if (nav != null)
			nav.unbindAllDrawables();
	}

	public Activity getActivity() throws Exception
	{
		if (act instanceof Activity)
			return (Activity)act;
		Activity a = MANAGER.getTopActivity();
		if (a == null)
			a = MANAGER.getAppDel();
		return a;
	}

	public DELEGATE getDelegate() throws Exception
	{
		Activity a = getActivity();
		if (a instanceof DELEGATE)
			return (DELEGATE)a;
		return MANAGER.getAppDel();
	}

	//****************************************************************************/
	// Data loading

	/**
	 * Loads the request's "xmlData" (or "xmlUrl") off the UI thread: a CSV source through
	 * CVSPROP, a request with "parameter"s posted through XMLPROP, anything else as plist text.
	 * The result reaches processXmlData on the UI thread.
	 */
	public void handleXmlData(final Hashtable request) throws Exception
	{
		if (request == null)
			return;
		String url = MANAGER.getStr(request, "xmlData");
		if (url == null)
			url = MANAGER.getStr(request, "xmlUrl");
		final PROTO proto = (PROTO)this;
		if (url == null) {
			// nothing to fetch: the request is answered with an empty record
			getMainHandler().post(new Runnable() {
				public void run()
				{
					try {
						proto.processXmlData(new Hashtable(), request);
					} catch (Exception e) {
						MANAGER.log("processXmlData " + e.toString());
					}
				}
			});
			return;
		}
		// the loaders dismiss this dialog when their result has been handled
		Activity a = getActivity();
		// Built on the activity when one is found. The dialog is only created here, not shown.
		AlertDialog alert = new AlertDialog.Builder((a != null) ? a : act).create();
		Hashtable extra = MANAGER.getDict(request, "extra");
		Hashtable parameter = MANAGER.getDict(request, "parameter");
		if (parameter == null)
			parameter = MANAGER.getDict(extra, "parameter");
		// ".csv" is matched in any case. Type "csv" forces CSV loading for any url.
		if (url.toLowerCase().endsWith(".csv") || "csv".equals(MANAGER.getStr(request, "type"))) {
			new Thread(proto.new cvsLoadData(getDelegate(), alert, url, null, request)).start();
		} else if (parameter != null && (url.startsWith("http://") || url.startsWith("https://"))) {
			final String purl = url;
			final Hashtable params = new Hashtable();
			Enumeration e = parameter.keys();
			while (e.hasMoreElements()) {
				String k = (String)e.nextElement();
				Object v = parameter.get(k);
				// Only simple values are posted. "order" and nested dictionaries or arrays are
				// dropped, and the rest are sent as text.
				if (!k.equals("order") && v != null && !(v instanceof Hashtable) && !(v instanceof Object[]))
					params.put(k, text(v));
			}
			new Thread() {
				public void run()
				{
					try {
						final Hashtable result = new XMLPROP(purl, params).getPlist();
						getMainHandler().post(new Runnable() {
							public void run()
							{
								try {
									proto.processXmlData(result, request);
								} catch (Exception e) {
									MANAGER.log("Handle Error :" + e.toString());
								}
							}
						});
					} catch (Exception e) {
						MANAGER.log("loadData post " + e.toString());
					}
				}
			}.start();
		} else {
			new Thread(proto.new xmlLoadData(getDelegate(), alert, url, null, request)).start();
		}
	}

	/**
	 * The text of the plist or CSV at url: a stored data holder (under name, else under the url),
	 * an http(s) resource, or a local file or asset, as XMLPROP finds its sources.
	 */
	public String loadPlistText(String url, String name) throws Exception
	{
		// A map entry for the url replaces it before any lookup.
		if (MANAGER.map != null && MANAGER.map.get(url) instanceof String)
			url = (String)MANAGER.map.get(url);
		String stored = null;
		if (MANAGER.dbAdapter != null) {
			if (name != null)
				stored = MANAGER.dbAdapter.getStoredData(name);
			if (stored == null)
				stored = MANAGER.dbAdapter.getStoredData(url);
		}
		if (stored != null)
			return stored;
		String path = MANAGER.resolvePath(url, true);
		InputStream in = null;
		if (path.startsWith("http://") || path.startsWith("https://")) {
			HttpURLConnection c = (HttpURLConnection)new java.net.URL(path).openConnection();
			in = c.getInputStream();
		} else {
			in = MANAGER.openInputStream(path);
			if (in == null && new File(path).exists())
				in = new FileInputStream(path);
			// The stored data under the resolved path is tried only when neither MANAGER nor the
			// file system opens it.
			if (in == null && MANAGER.dbAdapter != null) {
				stored = MANAGER.dbAdapter.getStoredData(path);
				if (stored != null)
					return stored;
			}
		}
		if (in == null)
			throw new Exception("loadPlistText: not found " + url);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			// Bytes are collected first and decoded once, so multi-byte UTF-8 characters split
			// across reads stay whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * POST body for a web view: "k=v&..." with the values URL-encoded ("I"), or as written (null,
	 * the "simple" encoding).
	 */
	public String encodeParameters(Hashtable p, String enc) throws Exception
	{
		StringBuilder out = new StringBuilder();
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			String k = (String)e.nextElement();
			// Pairs follow Hashtable order, not plist order. With an encoding, {q: "a b"} gives
			// "q=a+b"; without one, it gives "q=a b".
			if (k.equals("order"))
				continue;
			String v = text(p.get(k));
			if (out.length() > 0)
				out.append('&');
			if (enc != null)
				out.append(URLEncoder.encode(k, "UTF-8")).append('=').append(URLEncoder.encode(v, "UTF-8"));
			else
				out.append(k).append('=').append(v);
		}
		return out.toString();
	}

	//****************************************************************************/
	// Navigator helpers

	public void showActivityIndicator(Hashtable p) throws Exception
	{
		XNavigationController nav = getNavigationController();
		if (nav != null)
			nav.showActivityIndicator(p);
	}

	public void closeActivityIndicator() throws Exception
	{
		XNavigationController nav = getNavigationController();
		if (nav != null)
			nav.hideActivityIndicator();
	}

	public void disableTouchEvent()
	{
		XNavigationController nav = getNavigationController();
		if (nav != null)
			nav.disableTouchEvent();
	}

	public void enableTouchEvent()
	{
		XNavigationController nav = getNavigationController();
		if (nav != null)
			nav.enableTouchEvent();
	}

	public int sy(int y)
	{
		return MANAGER.scaleY(y);
	}

	//****************************************************************************/
	// Drawables

	/**
	 * A drawable by name: a resource or asset (through MANAGER), else an image file (absolute, or
	 * in the app's files directory). null when there is none.
	 */
	public Drawable loadDrawable(String name)
	{
		if (name == null)
			return null;
		Drawable d = MANAGER.loadDrawable(name);
		if (d != null)
			return d;
		try {
			File f = new File(name);
			// A relative name not found as given is tried in the app's files directory.
			if (!f.exists() && MANAGER.getAppDel() != null)
				f = new File(MANAGER.getAppDel().getFilesDir(), name);
			if (f.exists())
				return Drawable.createFromPath(f.getPath());
		} catch (Exception e) {
			MANAGER.log("loadDrawable " + name + ":" + e.toString());
		}
		return null;
	}

	// a component's image value: references resolved from the page's record first
	public Drawable loadDrawable(Object img, boolean flag)
	{
		// An array of images uses only its first entry. An empty array gives null.
		if (img instanceof Object[] && ((Object[])img).length > 0)
			img = ((Object[])img)[0];
		if (!(img instanceof String))
			return null;
		return loadDrawable(replaceVariables((String)img));
	}

	public Drawable createScaledDrawable(String name, int w, int h)
	{
		Drawable d = loadDrawable(name);
		// Only bitmap drawables are scaled, and only for a positive width and height. Anything
		// else comes back as loaded.
		if (d instanceof BitmapDrawable && w > 0 && h > 0) {
			Bitmap b = Bitmap.createScaledBitmap(((BitmapDrawable)d).getBitmap(), w, h, true);
			return new BitmapDrawable(act.getResources(), b);
		}
		return d;
	}

	//****************************************************************************/
	// Widgets

	// the label text of a component: "title", else its binding resolved against rec
	private String componentText(Hashtable comp, Hashtable rec)
	{
		String t = MANAGER.getStr(comp, "title");
		if (t == null) {
			String bind = MANAGER.getStr(comp, "bind");
			if (bind == null)
				bind = MANAGER.getStr(comp, "field");
			if (bind != null && bind.length() > 0) {
				// A bare field name is read as "@name".
				if (bind.indexOf('@') < 0)
					bind = "@" + bind;
				Object v = substitute(bind, rec, false);
				// A result still holding "@" is an unresolved reference. The title then stays
				// null, so the label keeps its current text.
				if (v != null && ((String)v).indexOf('@') < 0)
					t = (String)v;
			}
		}
		return t;
	}

	private void applyTextStyle(TextView v, Hashtable comp)
	{
		int color = MANAGER.getColor(comp, "textcolor");
		if (color != -1)
			v.setTextColor(color);
		int bg = MANAGER.getColor(comp, "backgroundcolor");
		if (bg != -1)
			v.setBackgroundColor(bg);
		Double size = MANAGER.getDouble(comp, "fontsize");
		if (size != null)
			v.setTextSize(size.floatValue());
		String align = MANAGER.getStr(comp, "align");
		// Horizontal and vertical gravities are OR-ed together. With neither key, the text sits
		// top-left.
		int gravity = Gravity.LEFT;
		if ("center".equals(align))
			gravity = Gravity.CENTER_HORIZONTAL;
		else if ("right".equals(align))
			gravity = Gravity.RIGHT;
		String valign = MANAGER.getStr(comp, "valign");
		if ("center".equals(valign))
			gravity |= Gravity.CENTER_VERTICAL;
		else if ("bottom".equals(valign))
			gravity |= Gravity.BOTTOM;
		else
			gravity |= Gravity.TOP;
		v.setGravity(gravity);
	}

	/**
	 * An XButton from the component (reused when given): title, colours, font size, background
	 * image or pressed/normal images; its "action" runs with rec when it is clicked.
	 */
	public View createButton(View reuse, Context c, Hashtable comp, Hashtable adaptor, boolean flag, int row, Hashtable rec) throws Exception
	{
		return buildButton(reuse, c, comp, null, row, rec);
	}

	public View createButton(Context c, Hashtable comp) throws Exception
	{
		return buildButton(null, c, comp, null, -1, null);
	}

	// a dialog's button: a click closes the dialog, then runs the button's action
	public View createButton(Context c, Hashtable comp, AlertDialog dlg) throws Exception
	{
		return buildButton(null, c, comp, dlg, -1, null);
	}

	private XButton buildButton(View reuse, Context c, Hashtable comp, AlertDialog dlg, int row, Hashtable rec) throws Exception
	{
		XButton b = (reuse instanceof XButton) ? (XButton)reuse : new XButton(c, this);
		String t = MANAGER.getStr(comp, "title");
		if (t != null)
			b.setText(t);
		int color = MANAGER.getColor(comp, "textcolor");
		if (color != -1)
			b.setTextColor(color);
		int bg = MANAGER.getColor(comp, "backgroundcolor");
		if (bg != -1)
			b.setBackgroundColor(bg);
		Double size = MANAGER.getDouble(comp, "fontsize");
		if (size != null)
			b.setTextSize(size.floatValue());
		String bimage = MANAGER.getStr(comp, "backgroundimage");
		String normal = MANAGER.getStr(comp, "buttonimage");
		// A background image wins over the normal/pressed pair. Without a pressed image, the
		// normal image serves for both states.
		if (bimage != null) {
			Drawable d = getImage(bimage);
			if (d != null)
				b.setBackgroundDrawable(d);
		} else if (normal != null) {
			String pressed = MANAGER.getStr(comp, "buttonimagepressed");
			Drawable n = loadDrawable(normal, false);
			Drawable p = (pressed != null) ? loadDrawable(pressed, false) : n;
			if (n != null)
				b.setBackgroundDrawable(MANAGER.createStateDrawable(n, p));
		}
		Hashtable action = MANAGER.getDict(comp, "action");
		if (action != null) {
			String s = MANAGER.getStr(comp, "currentState");
			// An empty state counts as missing. The order is the component's "currentState", then
			// the action's "currentState", then its "defaultState".
			if (s == null || s.length() == 0)
				s = MANAGER.getStr(action, "currentState");
			if (s == null || s.length() == 0)
				s = MANAGER.getStr(action, "defaultState");
			b.setState(s);
		}
		// A button with neither an action nor a dialog gets no click listener here.
		if (action != null || dlg != null)
			b.setOnClickListener(new ButtonListener(c, comp, dlg, b, row, rec));
		return b;
	}

	/**
	 * An XTextView from the component (reused when given): its title or bound text, colours, font
	 * size and alignment.
	 */
	public View createLabel(View reuse, Context c, Hashtable comp, Hashtable rec) throws Exception
	{
		TextView v = (reuse instanceof TextView) ? (TextView)reuse : new XTextView(c);
		applyTextStyle(v, comp);
		String t = componentText(comp, rec);
		if (t != null)
			v.setText(t);
		return v;
	}

	// a text view that is not editable: a label of several lines
	public View createPlainTextView(View reuse, Context c, Hashtable comp, Hashtable rec) throws Exception
	{
		TextView v = (TextView)createLabel(reuse, c, comp, rec);
		v.setSingleLine(false);
		return v;
	}

	/**
	 * Radio buttons from the component's "button" list ({title, value}); a choice writes the value
	 * to "objectkey" and runs "action".
	 */
	public View createRadioGroup(View reuse, final Context c, final Hashtable comp) throws Exception
	{
		RadioGroup g;
		if (reuse instanceof RadioGroup) {
			g = (RadioGroup)reuse;
			// A reused group is emptied, so its old buttons do not stay beside the new ones.
			g.removeAllViews();
		} else
			g = new RadioGroup(c);
		final Object[] buttons = MANAGER.getArray(comp, "button");
		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++) {
				RadioButton rb = new RadioButton(c);
				// Each button needs its own id for the group to keep exactly one checked.
				rb.setId(View.generateViewId());
				rb.setTag(buttons[i]);
				if (buttons[i] instanceof Hashtable)
					rb.setText(MANAGER.getStr((Hashtable)buttons[i], "title"));
				else
					rb.setText(text(buttons[i]));
				applyTextStyle(rb, comp);
				g.addView(rb);
			}
		}
		g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				View b = group.findViewById(checkedId);
				// The group also reports a cleared selection (id -1). Only a button that is now
				// checked acts.
				if (b == null || !((RadioButton)b).isChecked())
					return;
				Object item = b.getTag();
				// A dictionary item writes its "value"; a plain item writes itself.
				Object value = (item instanceof Hashtable) ? ((Hashtable)item).get("value") : item;
				String key = MANAGER.getStr(comp, "objectkey");
				if (key != null)
					setProperty(key, value);
				try {
					doAction(c, MANAGER.getDict(comp, "action"));
				} catch (Exception e) {
					MANAGER.log("radio action error:" + e.toString());
				}
			}
		});
		return g;
	}

	/**
	 * A check box with the component's title, in a layout; on a change "YES"/"NO" goes to
	 * "objectkey" and "action" runs. "value" YES checks it.
	 */
	public View createCheckBox(View reuse, final Context c, final Hashtable comp) throws Exception
	{
		LinearLayout box;
		if (reuse instanceof LinearLayout) {
			box = (LinearLayout)reuse;
			box.removeAllViews();
		} else
			box = new LinearLayout(c);
		CheckBox cb = new CheckBox(c);
		String t = MANAGER.getStr(comp, "title");
		if (t != null)
			cb.setText(t);
		applyTextStyle(cb, comp);
		// This is set before the listener, so the initial value runs no action and writes nothing
		// to "objectkey".
		cb.setChecked("YES".equals(MANAGER.getStr(comp, "value")));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked)
			{
				String key = MANAGER.getStr(comp, "objectkey");
				if (key != null)
					setProperty(key, checked ? "YES" : "NO");
				try {
					doAction(c, MANAGER.getDict(comp, "action"));
				} catch (Exception e) {
					MANAGER.log("checkbox action error:" + e.toString());
				}
			}
		});
		box.addView(cb);
		return box;
	}

	public View createSwitch(View reuse, Context c, Hashtable comp, XController owner, Object rowObj) throws Exception
	{
		// An existing switch is set up again in place rather than replaced.
		if (reuse instanceof XSwitch) {
			((XSwitch)reuse).initXSwitch(c, comp, (PROTO)owner);
			return reuse;
		}
		return new XSwitch(c, comp, (PROTO)owner);
	}

	// a component by its "type": button, label, switch, check box, radio group, else a label
	public View createView(View reuse, Context c, Hashtable comp) throws Exception
	{
		String type = MANAGER.getStr(comp, "type");
		if ("button".equals(type))
			return createButton(reuse, c, comp, null, true, -1, data);
		if ("switch".equals(type) || "switchplus".equals(type))
			return createSwitch(reuse, c, comp, this, null);
		if ("checkbox".equals(type))
			return createCheckBox(reuse, c, comp);
		if ("radiobutton".equals(type))
			return createRadioGroup(reuse, c, comp);
		return createLabel(reuse, c, comp, data);
	}

	/**
	 * Binds a label again: its "bind"/"field" against rec, then "format", then "default" when the
	 * value is empty or unresolved.
	 */
	public void updateLabel(TextView tv, Hashtable comp, Hashtable rec)
	{
		try {
			String bind = MANAGER.getStr(comp, "bind");
			if (bind == null)
				bind = MANAGER.getStr(comp, "field");
			String val = null;
			if (bind != null && bind.length() > 0)
				val = (String)resolveBinding(rec, bind);
			String fmt = MANAGER.getStr(comp, "format");
			if (fmt != null && val != null)
				val = (String)applyFormat(fmt, val, comp, false);
			String def = MANAGER.getStr(comp, "default");
			// The default also replaces a value still holding "@", which is an unresolved
			// reference. It is applied after formatting, so it is never formatted itself.
			if (def != null && (val == null || val.length() == 0 || val.indexOf('@') >= 0))
				val = def;
			if (val != null)
				tv.setText(val);
		} catch (Exception e) {
			MANAGER.log("updateLabel " + e.toString());
		}
	}

	//****************************************************************************/
	// Dialogs

	public Context getThemedContext(String theme) throws Exception
	{
		Activity a = getActivity();
		// The theme is looked up in the app's styles, then in the platform's. When neither has it,
		// the plain activity is returned.
		int id = a.getResources().getIdentifier(theme, "style", a.getPackageName());
		if (id == 0)
			id = a.getResources().getIdentifier(theme, "style", "android");
		if (id == 0)
			return a;
		return new ContextThemeWrapper(a, id);
	}

	public void prepareDialog()
	{
		resignFirstResponder();
	}

	public int findItemIndex(String[] items, String init, String path)
	{
		if (items == null || init == null)
			return -1;
		for (int i = 0; i < items.length; i++) {
			if (init.equals(items[i]))
				return i;
		}
		return -1;
	}

	public int findRecordIndex(Object[] recs, String init, String path)
	{
		if (recs == null || init == null)
			return -1;
		// Records are matched on "title" unless a path is given. Entries that are not dictionaries
		// never match.
		if (path == null)
			path = "title";
		for (int i = 0; i < recs.length; i++) {
			if (recs[i] instanceof Hashtable && init.equals(((Hashtable)recs[i]).get(path)))
				return i;
		}
		return -1;
	}

	// the buttons of an alert: "button" and "morebuttons", each a title or {title, action}
	private Vector alertButtons(Hashtable p)
	{
		Vector out = new Vector();
		Object b = p.get("button");
		if (b instanceof Object[]) {
			Object[] a = (Object[])b;
			for (int i = 0; i < a.length; i++)
				out.add(a[i]);
		} else if (b != null)
			out.add(b);
		Object[] more = MANAGER.getArray(p, "morebuttons");
		if (more != null) {
			for (int i = 0; i < more.length; i++)
				out.add(more[i]);
		}
		return out;
	}

	private String buttonTitle(Object b)
	{
		return (b instanceof Hashtable) ? MANAGER.getStr((Hashtable)b, "title") : text(b);
	}

	// a button runs its own action; a title-only button runs the alert's "action"
	private DialogInterface.OnClickListener buttonAction(final Object b, final Hashtable p, final String fallbackKey)
	{
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				Hashtable a = (b instanceof Hashtable) ? MANAGER.getDict((Hashtable)b, "action") : null;
				// A dictionary button without its own "action" runs nothing. Only a plain title
				// falls back to the alert's key.
				if (a == null && !(b instanceof Hashtable))
					a = MANAGER.getDict(p, fallbackKey);
				// The dialog is dismissed first, so the action may open another dialog.
				dialog.dismiss();
				try {
					doAction(act, a);
				} catch (Exception e) {
					MANAGER.log("alert action error:" + e.toString());
				}
			}
		};
	}

	/**
	 * An alert with "title", "msg"/"message", its buttons ("button", "morebuttons": up to two
	 * beside the cancel button, a longer list is shown as items) and "cancelbutton" (action
	 * "cancelAction").
	 */
	public AlertDialog createAlertDialog(Context c, Hashtable p, Hashtable rec) throws Exception
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		String title = MANAGER.getStr(p, "title");
		if (title != null)
			builder.setTitle(title);
		String msg = (String)MANAGER.getProp(p, "msg", "message");
		Vector buttons = alertButtons(p);
		// With more than two buttons, they become list items and the message is left out.
		if (buttons.size() > 2) {
			builder.setItems(itemTitles(buttons), itemsAction(buttons, p));
		} else {
			if (msg != null)
				builder.setMessage(msg);
			if (buttons.size() > 0)
				builder.setPositiveButton(buttonTitle(buttons.get(0)), buttonAction(buttons.get(0), p, "action"));
			if (buttons.size() > 1)
				builder.setNeutralButton(buttonTitle(buttons.get(1)), buttonAction(buttons.get(1), p, "action"));
		}
		Object cancel = p.get("cancelbutton");
		if (cancel != null)
			builder.setNegativeButton(buttonTitle(cancel), buttonAction(cancel, p, "cancelAction"));
		return builder.create();
	}

	private String[] itemTitles(Vector buttons)
	{
		String[] titles = new String[buttons.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = buttonTitle(buttons.get(i));
		return titles;
	}

	private DialogInterface.OnClickListener itemsAction(final Vector buttons, final Hashtable p)
	{
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// which is the item's index, in the order alertButtons built.
				buttonAction(buttons.get(which), p, "action").onClick(dialog, which);
			}
		};
	}

	// an action sheet: "title" and one item per button, plus "cancelbutton"
	public Dialog createActionSheet(Context c, Hashtable p) throws Exception
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(c instanceof Activity ? c : getActivity());
		String title = MANAGER.getStr(p, "title");
		if (title != null)
			builder.setTitle(title);
		Vector buttons = alertButtons(p);
		builder.setItems(itemTitles(buttons), itemsAction(buttons, p));
		Object cancel = p.get("cancelbutton");
		if (cancel != null)
			builder.setNegativeButton(buttonTitle(cancel), buttonAction(cancel, p, "cancelAction"));
		return builder.create();
	}

	// the picked value goes to "objectKey"/"objectkey", then "closeAction" runs
	private void applyPicked(Hashtable p, String value)
	{
		Object key = p.get("objectKey");
		if (key == null)
			key = p.get("objectkey");
		if (key != null)
			applyObjectKey(key, value, null);
		try {
			doAction(act, MANAGER.getDict(p, "closeAction"));
		} catch (Exception e) {
			MANAGER.log("picker closeAction error:" + e.toString());
		}
	}

	// the start value "initData" read with the picker's "format"
	private Calendar initialDate(Hashtable p, String format)
	{
		Calendar cal = Calendar.getInstance();
		String init = MANAGER.getStr(p, "initData");
		if (init != null) {
			try {
				// A missing or unparsable "initData" leaves the current date and time.
				cal.setTime(new SimpleDateFormat(format, Locale.US).parse(init));
			} catch (Exception e) {
			}
		}
		return cal;
	}

	/**
	 * A date picker dialog. The picked date, written with "format" (default yyyy-MM-dd), goes to
	 * the "objectKey"; then "closeAction" runs.
	 */
	public void showDatePicker(final Hashtable p) throws Exception
	{
		final String format = MANAGER.getStr(p, "format", "yyyy-MM-dd");
		Calendar cal = initialDate(p, format);
		new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker picker, int year, int month, int day)
			{
				Calendar picked = Calendar.getInstance();
				// DatePicker's month is 0-based like Calendar's, so it passes through unchanged.
				// The time of day stays the current one.
				picked.set(year, month, day);
				applyPicked(p, new SimpleDateFormat(format, Locale.US).format(picked.getTime()));
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	// as showDatePicker, for a time (default format HH:mm)
	public void showTimePicker(final Hashtable p) throws Exception
	{
		final String format = MANAGER.getStr(p, "format", "HH:mm");
		Calendar cal = initialDate(p, format);
		// Shown in 24-hour mode. The date part of the written value is the current day.
		new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker picker, int hour, int minute)
			{
				Calendar picked = Calendar.getInstance();
				picked.set(Calendar.HOUR_OF_DAY, hour);
				picked.set(Calendar.MINUTE, minute);
				applyPicked(p, new SimpleDateFormat(format, Locale.US).format(picked.getTime()));
			}
		}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
	}

	private Handler getMainHandler()
	{
		// Created on first use on the main looper, so posts from any thread reach the UI thread.
		if (mainHandler == null)
			mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}

	//****************************************************************************/
	// Listeners

	/**
	 * The class-load check of new components, run off the UI thread: the child controllers among
	 * them get this controller as their parent (on the UI thread) when they have none yet.
	 */
	public class checkClassLoad implements Runnable
	{
		private Hashtable components;
		private Hashtable data;

		public checkClassLoad(Hashtable components, Hashtable data)
		{
			this.components = components;
			this.data = data;
		}

		public void run()
		{
			if (components == null)
				return;
			final Vector children = new Vector();
			Enumeration e = components.elements();
			while (e.hasMoreElements()) {
				Object o = e.nextElement();
				// The controller itself is skipped. Collecting runs off the UI thread; the parent
				// assignment runs on it.
				if (o instanceof XController && o != XController.this)
					children.add(o);
			}
			if (children.isEmpty())
				return;
			getMainHandler().post(new Runnable() {
				public void run()
				{
					for (int i = 0; i < children.size(); i++) {
						XController child = (XController)children.get(i);
						// A parent already set is kept.
						if (child.parentController == null)
							child.parentController = XController.this;
					}
				}
			});
		}
	}

	/**
	 * Item clicks of a single-choice alert. "selected" is the tapped item (-1 = none); with
	 * selectOne the tap applies the item to "objectKey" at once, closes the dialog and runs
	 * "closeAction".
	 */
	public class DialogClickListener implements DialogInterface.OnClickListener
	{
		private Context context;
		private Hashtable dict;
		public boolean selectOne = false;
		public Object[] listItem;
		public Object frecords;
		public int selected = -1;

		public DialogClickListener(Context c, Hashtable dict)
		{
			this.context = c;
			this.dict = dict;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			// which is recorded every time. Without selectOne, the choice waits in "selected" for
			// the dialog's buttons to read it.
			selected = which;
			if (!selectOne)
				return;
			// listItem wins over frecords. An index outside the list applies nothing, but the
			// dialog still closes and "closeAction" still runs.
			Object[] list = (listItem != null) ? listItem : (Object[])frecords;
			Object objectKey = MANAGER.getProp(dict, "objectKey");
			if (objectKey != null && list != null && which >= 0 && which < list.length)
				applyObjectKey(objectKey, list[which], MANAGER.getStr(dict, "dataName"));
			dialog.dismiss();
			try {
				doAction(context, MANAGER.getDict(dict, "closeAction"));
			} catch (Exception e) {
				MANAGER.log("singleChoiceAlert error:" + e.toString());
			}
		}
	}

	/**
	 * A length limit for text fields; when input is cut, the field's "maxlengthAction" runs.
	 */
	public class MaxLengthFilter extends InputFilter.LengthFilter
	{
		private Context context;
		private Hashtable lengthAction;

		public MaxLengthFilter(int maxLength, Context c, Hashtable lengthAction)
		{
			super(maxLength);
			this.context = c;
			this.lengthAction = lengthAction;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			// LengthFilter returns null when the input fits as typed, and a shortened, possibly
			// empty, text when it does not. Only the shortened case triggers the action.
			CharSequence r = super.filter(source, start, end, dest, dstart, dend);
			if (r != null && lengthAction != null) {
				// Posted, so the action runs after the edit is applied rather than inside the
				// filter call.
				getMainHandler().post(new Runnable() {
					public void run()
					{
						try {
							doAction(context, lengthAction);
						} catch (Exception e) {
							MANAGER.log("maxlengthAction error:" + e.toString());
						}
					}
				});
			}
			return r;
		}
	}

	/**
	 * Click of a component button: the dialog (if any) closes, then the component's "action" runs
	 * with the record of the button's row or page.
	 */
	public class ButtonListener implements View.OnClickListener
	{
		private Context context;
		private Hashtable data;
		private AlertDialog dialog;
		private XButton button;
		private int index;
		private Hashtable record;

		public ButtonListener(Context context, Hashtable data, AlertDialog dialog, XButton button, int index, Hashtable record)
		{
			this.context = context;
			this.data = data;
			this.dialog = dialog;
			this.button = button;
			this.index = index;
			this.record = record;
		}

		public void onClick(View v)
		{
			try {
				if (dialog != null)
					dialog.dismiss();
				// The action runs with the record the button was built with; a page-level button
				// built without one passes null.
				Hashtable action = (Hashtable)MANAGER.getProp(data, "action");
				if (action != null)
					processAction(context, action, record);
			} catch (Exception e) {
				MANAGER.log("button action error:" + e.toString());
			}
		}
	}

	/**
	 * Enter in a text field runs the field's "action"; every other key goes on to the field.
	 */
	public class KeyListener implements View.OnKeyListener
	{
		private Context context;
		private Hashtable data;
		private View editText;

		public KeyListener(Context context, Hashtable data, View editText)
		{
			this.context = context;
			this.data = data;
			this.editText = editText;
		}

		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// Other keys return false, so the field handles them.
			if (keyCode != KeyEvent.KEYCODE_ENTER)
				return false;
			Hashtable action = (Hashtable)MANAGER.getProp(data, "action");
			if (action == null)
				return false;
			// Both the down and the up of Enter are consumed while an action exists, but the
			// action runs only on up, so once per press.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				try {
					doAction(context, action);
				} catch (Exception e) {
					MANAGER.log("key action error:" + e.toString());
				}
			}
			return true;
		}
	}
}
