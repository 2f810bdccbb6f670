package fentero.ANDROID;

/**
 * A width and height, as iOS's CGSize.
 */
public class CGSize {
	/**
	 * No range is enforced; negative or zero sizes are kept as given.
	 */
	public float width, height;

	public CGSize(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
