package fentero.ANDROID;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets ViewAnimator run its own code: Robolectric's shadow neither wraps setDisplayedChild round nor
 *  animates, and the navigator's content view (an XViewFlipper) relies on both, as on a device. */
@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
