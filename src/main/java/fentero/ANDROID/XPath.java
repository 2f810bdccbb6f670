package fentero.ANDROID;

import java.util.Vector;

import android.graphics.Path;

/**
 * A Path that records its moveTo/lineTo calls, so a shape can replay them step by step
 * when it animates its stroke (XShape.animationStart).
 */
public class XPath extends Path {
	private Vector<String> commands = new Vector<String>();

	public XPath() {
		super();
	}

	@Override
	public void moveTo(float x, float y) {
		super.moveTo(x, y);
		commands.add("moveTo");
		// Each call adds two entries, name then "x,y": moveTo(1,2) adds "moveTo" and "1.0,2.0".
		commands.add(x + "," + y);
	}

	@Override
	public void lineTo(float x, float y) {
		super.lineTo(x, y);
		commands.add("lineTo");
		commands.add(x + "," + y);
	}

	public void moveTo(CGPoint p) {
		moveTo(p.x, p.y);
	}

	public void lineTo(CGPoint p) {
		lineTo(p.x, p.y);
	}

	// "x,y", as the plist shape commands write it
	public void lineTo(String xy) {
		String[] parts = xy.split(",");
		// Fewer than two parts throws ArrayIndexOutOfBoundsException, a part that is no number
		// NumberFormatException.
		lineTo(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]));
	}

	public Object[] getCommands() {
		// toArray gives a new array, so callers cannot change the recorded commands.
		return commands.toArray();
	}
}
