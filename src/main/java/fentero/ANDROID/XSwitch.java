package fentero.ANDROID;

import android.content.Context;
import android.view.View;
import android.widget.Switch;

import java.util.Hashtable;

/**
 * On/off switch (types "switch" and "switchplus"), holding "YES" or "NO". "value" is the start
 * state; when the user flips it, the state is written to "objectkey" and "action" is run, as a
 * picker does.
 */
public class XSwitch extends Switch implements View.OnClickListener {

	private Context context;
	private Hashtable props;
	private PROTO proto;

	public XSwitch(Context ctx, Hashtable props, PROTO proto) {
		super(ctx);
		initXSwitch(ctx, props, proto);
	}

	/**
	 * Re-reads the state; safe to call again on a switch that is already shown.
	 */
	public void initXSwitch(Context ctx, Hashtable props, PROTO proto) {
		this.context = ctx;
		this.props = props;
		this.proto = proto;
		// A missing "value" leaves the switch off, because only the exact string "YES" turns it
		// on.
		setSwitchValue((String) MANAGER.getProp(props, "value"));
		setOnClickListener(this);
	}

	/**
	 * Only "YES" turns the switch on.
	 */
	public void setSwitchValue(String value) {
		// Calling equals on the literal means a null value does not throw and simply reads as off.
		setChecked("YES".equals(value));
	}

	/**
	 * Runs after the user's tap has toggled the state.
	 */
	public void onClick(View v) {
		// Without objectkey the new state is only shown and not stored, but the action below still
		// runs.
		String key = (String) MANAGER.getProp(props, "objectkey");
		if (key != null) {
			proto.setProperty(key, isChecked() ? "YES" : "NO");
		}
		Hashtable action = (Hashtable) MANAGER.getProp(props, "action");
		if (action != null) {
			// An action failure is only logged, and the flipped state and any stored "YES"/"NO"
			// stay as they are.
			try {
				proto.doAction(context, action);
			} catch (Exception e) {
				MANAGER.log("XSwitch action error:" + e.toString());
			}
		}
	}
}
