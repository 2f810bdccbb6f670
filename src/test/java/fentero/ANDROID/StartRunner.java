package fentero.ANDROID;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The start command (README): runs the launcher activity in Robolectric, prints the view tree of its
 *  first page and writes a PNG of the window to target/start.png. Not a test: run it by name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	// the page's components by view: the names their plist gives them
	private static final Map<Object, String> names = new IdentityHashMap<Object, String>();

	@Test
	public void start() throws Exception {
		DELEGATE delegate = Robolectric.buildActivity(DELEGATE.class).setup().get();
		// 20 rounds of 50 ms give the framework's threads about a second to post the first page.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		View root = delegate.getWindow().getDecorView();
		// Maps each component view back to its plist name so print can label it; views are looked
		// up by identity.
		for (Object name : delegate.rootNavigator.currentController.objects.keySet())
			names.put(delegate.rootNavigator.currentController.objects.get(name), name.toString());
		print(root, "");
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG: " + png.getAbsolutePath());
	}

	/**
	 * One line per view, depth first, two more spaces per level: class, plist name, text of a
	 * TextView, window position, size, and "hidden" unless visible.
	 */
	private static void print(View v, String indent) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		String name = names.containsKey(v) ? names.get(v) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + (name.length() > 0 ? " [" + name + "]" : "") + text
				+ " (" + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight() + ")"
				+ (v.getVisibility() == View.VISIBLE ? "" : " hidden"));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
