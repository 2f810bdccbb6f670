package fentero.ANDROID;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Hashtable;

/**
 * Base of the plug-in adapters. PROTO.getAdapter creates one by name with the no-argument
 * constructor, binds it with initWithDict and hands it its command with applyCommand; the
 * adapter delivers its results to the owning controller through processXmlData.
 */
public class XAdapter {

	public Context context;
	public PROTO parent;
	// the last result delivered
	public Hashtable currentData;
	public boolean isDataAdapter = false;

	public XAdapter() {
	}

	public void initWithDict(Hashtable prop, PROTO parent) throws Exception {
		// The controller's act serves as the context.
		initWithDict(parent.act, prop, parent);
	}

	public void initWithDict(Context act, Hashtable prop, PROTO parent) throws Exception {
		this.context = act;
		this.parent = parent;
	}

	/**
	 * Runs the command; subclasses set parent first and then do their work.
	 */
	public void applyCommand(Hashtable commandDesc, PROTO parent) {
		this.parent = parent;
	}

	// the adapter's own view for a "customview" component, or null
	public View getView() {
		return null;
	}

	/**
	 * Hands a result to the owning controller. Must run on the UI thread.
	 */
	public void processXmlData(Hashtable data, Hashtable commandDesc) throws Exception {
		// This is stored before forwarding, so it is set even if the controller throws.
		currentData = data;
		parent.processXmlData(data, commandDesc);
	}

	/**
	 * Same as processXmlData, for results that arrive on a worker thread: the delivery is posted
	 * to the UI thread.
	 */
	public void afterLoadData(final Hashtable data, final Hashtable commandDesc) throws Exception {
		// Posting also means delivery happens later than this call, in post order.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					processXmlData(data, commandDesc);
				}
				catch (Exception e) {
					// The error is logged, not thrown, because nothing on the UI thread could
					// catch it.
					MANAGER.log("afterLoadData " + e.toString());
				}
			}
		});
	}
}
