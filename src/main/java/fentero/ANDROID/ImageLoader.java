package fentero.ANDROID;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads the image at a URL off the UI thread and shows it in the target view. A failed load
 * leaves the view as it is.
 */
public class ImageLoader extends AsyncTask<String, Void, Bitmap> {

	private ImageView target;

	public ImageLoader(ImageView target) {
		this.target = target;
	}

	/**
	 * Runs on a worker thread; only the first URL is loaded.
	 */
	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openStream();
			// decodeStream gives null for data that is not an image, so the view is left as it is.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		}
		catch (Exception e) {
			MANAGER.log("ImageLoader " + urls[0] + ":" + e.toString());
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			target.setImageBitmap(bitmap);
		}
	}
}
