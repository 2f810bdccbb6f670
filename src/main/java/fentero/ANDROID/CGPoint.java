package fentero.ANDROID;

/**
 * A point in layout units, as iOS's CGPoint. toString gives "x,y", the form the shape commands
 * and effect definitions read back.
 */
public class CGPoint {
	/**
	 * Both fields start at 0, so new CGPoint() is the origin; they are public and changed in
	 * place.
	 */
	public float x, y;

	public CGPoint() {
	}

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return x + "," + y;
	}
}
