package fentero.ANDROID;

import android.content.Context;
import android.widget.Button;

import java.util.Hashtable;

/**
 * Push button of the forms, the navigation bar and the pickers. The controller may be null (the
 * back button and the busy indicator of the navigator have none).
 */
public class XButton extends Button {

	XController controller;

	// the state name taken from the action's currentState/defaultState; may be null
	public String state;

	// receiver of the events this button fires (the controller that built it)
	public XEventReceiver eventReceiver;

	// the record (e.g. a chart item) this button belongs to
	public Hashtable itemData;

	public XButton(Context context, XController controller) {
		super(context);
		this.controller = controller;
		// the title as the plist writes it, whole inside the small frames of bars and segments:
		// none of the theme button's capitals, minimum size and padding
		setAllCaps(false);
		setMinHeight(0);
		// TextView's setMinHeight and View's setMinimumHeight are separate floors, and a themed
		// button sets both. Each is cleared here, and the same goes for the two widths.
		setMinimumHeight(0);
		setMinWidth(0);
		setMinimumWidth(0);
		setPadding(0, 0, 0, 0);
	}

	/**
	 * A null state is kept as null. buildButton passes null when neither the component nor its
	 * action names a state.
	 */
	public void setState(String state) {
		this.state = state;
	}
}
