package fentero.ANDROID;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.Hashtable;

/**
 * Cover flow (type "coverflow"): the images named in "images" in a row, the middle one facing the
 * viewer and the others turned away. A tap on a cover writes its image name to "objectkey" and runs
 * "action", as a picker does.
 */
public class XCoverFlow extends Gallery implements AdapterView.OnItemClickListener {

	/**
	 * Covers turn at most this many degrees each way.
	 */
	private static final int MAX_ROTATION = 60;

	private final Camera camera = new Camera();

	private Context context;
	private Hashtable props;
	private PROTO proto;
	private Object[] images;

	public XCoverFlow(Context ctx, Hashtable props, PROTO proto) {
		super(ctx);
		this.context = ctx;
		this.props = props;
		this.proto = proto;
		images = (Object[]) MANAGER.getProp(props, "images");
		if (images == null) {
			images = new Object[0];
		}
		// Without this, getChildStaticTransformation is never called and the covers stay flat.
		setStaticTransformationsEnabled(true);
		setAdapter(new CoverAdapter());
		setOnItemClickListener(this);
	}

	/**
	 * Turns a cover about its vertical axis by how far its centre is from the gallery's centre.
	 */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int center = getWidth() / 2;
		int childCenter = child.getLeft() + child.getWidth() / 2;
		// At least 1, so a child not yet measured does not divide by zero.
		int childWidth = Math.max(1, child.getWidth());
		// A child one cover width left of centre turns 60 degrees, half a width 30; the next line
		// caps it at 60.
		float rotation = (float) (center - childCenter) / childWidth * MAX_ROTATION;
		rotation = Math.max(-MAX_ROTATION, Math.min(MAX_ROTATION, rotation));

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		// save and restore keep the shared camera from carrying this child's turn into the next.
		camera.save();
		// Turned covers are pushed back by twice their angle, so at 60 degrees by 120 and they
		// look smaller.
		camera.translate(0, 0, Math.abs(rotation) * 2);
		camera.rotateY(rotation);
		camera.getMatrix(matrix);
		camera.restore();
		// The pre- and post-translate make the cover turn about its own centre, not its top left
		// corner.
		matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String key = (String) MANAGER.getProp(props, "objectkey");
		if (key != null) {
			// position indexes images as the adapter does.
			proto.setProperty(key, images[position]);
		}
		Hashtable action = (Hashtable) MANAGER.getProp(props, "action");
		if (action != null) {
			try {
				proto.doAction(context, action);
			} catch (Exception e) {
				MANAGER.log("XCoverFlow action error:" + e.toString());
			}
		}
	}

	private class CoverAdapter extends BaseAdapter {

		public int getCount() {
			return images.length;
		}

		public Object getItem(int position) {
			return images[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Covers are square, as high as the gallery.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = new ImageView(context);
			try {
				iv.setImageDrawable(proto.getImage((String) images[position]));
			} catch (Exception e) {
				MANAGER.log("XCoverFlow image error:" + images[position] + ":" + e.toString());
			}
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			int size = parent.getHeight();
			iv.setLayoutParams(new Gallery.LayoutParams(size, size));
			return iv;
		}
	}
}
