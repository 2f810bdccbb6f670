package fentero.ANDROID;

import android.content.Context;
import android.widget.SeekBar;

import java.util.Hashtable;

/**
 * Horizontal slider (type "slider"). The float range "minimum".."maximum" (0..100, as for
 * "bislider") is mapped onto the SeekBar's 0..STEPS; "value" is the start position. When the user
 * lets go, the value is written to "objectkey" and "action" is run, as a picker does.
 */
public class XSlider extends SeekBar implements SeekBar.OnSeekBarChangeListener {

	/**
	 * 1000 steps keep three decimal places of the float range.
	 */
	private static final int STEPS = 1000;

	private Context context;
	private Hashtable props;
	private PROTO proto;

	private float minimum;
	private float maximum;

	public XSlider(Context ctx, Hashtable props, PROTO proto) {
		super(ctx);
		initXSlider(ctx, props, proto);
	}

	/**
	 * Re-reads range and value; safe to call again on a slider that is already shown.
	 */
	public void initXSlider(Context ctx, Hashtable props, PROTO proto) {
		this.context = ctx;
		this.props = props;
		this.proto = proto;
		minimum = MANAGER.getReal(props, "minimum", 0.0);
		maximum = MANAGER.getReal(props, "maximum", 100.0);
		float value = MANAGER.getReal(props, "value", minimum);
		setMax(STEPS);
		if (maximum > minimum) {
			// Range 0..50 with value 25 gives 500; SeekBar keeps values outside the range within
			// 0..STEPS.
			setProgress((int) ((value - minimum) * STEPS / (maximum - minimum)));
		} else {
			setProgress(0);
		}
		setOnSeekBarChangeListener(this);
	}

	private float getValue() {
		// Inverse of the mapping above: range 10..20 at progress 250 gives 12.5.
		return minimum + getProgress() * (maximum - minimum) / getMax();
	}

	/**
	 * Called when the user has finished moving the thumb.
	 */
	protected void valueChanged() {
		String key = (String) MANAGER.getProp(props, "objectkey");
		if (key != null) {
			// Written as a decimal string, for example "12.5".
			proto.setProperty(key, String.valueOf(getValue()));
		}
		Hashtable action = (Hashtable) MANAGER.getProp(props, "action");
		if (action != null) {
			try {
				proto.doAction(context, action);
			} catch (Exception e) {
				MANAGER.log("XSlider action error:" + e.toString());
			}
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// Only on release, so a drag writes and acts once.
		valueChanged();
	}
}
