package fentero.ANDROID;

/**
 * A frame (origin + size), as iOS's CGRect. toString gives "x,y,w,h", the form the effect
 * definitions read back.
 */
public class CGRect {
	public CGPoint origin;
	public CGSize size;

	public CGRect() {
		this(0, 0, 0, 0);
	}

	public CGRect(float x, float y, float w, float h) {
		origin = new CGPoint(x, y);
		size = new CGSize(w, h);
	}

	/**
	 * Reads x, y, width and height from the first four values; a shorter array throws.
	 */
	public CGRect(float[] xywh) {
		this(xywh[0], xywh[1], xywh[2], xywh[3]);
	}

	/**
	 * The same order the float[] constructor reads, so the two convert back and forth.
	 */
	public float[] toArray() {
		return new float[] { origin.x, origin.y, size.width, size.height };
	}

	@Override
	public String toString() {
		return origin.x + "," + origin.y + "," + size.width + "," + size.height;
	}
}
