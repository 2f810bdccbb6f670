// A small stand-in for the developerlife LayoutUtils helper (not available as a library):
// only the members that XLIST calls.
package com.developerlife.Utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LayoutUtils {
	public enum Layout {
		WidthFill_HeightFill;

		public void applyViewGroupParams(View v) {
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		public void applyLinearLayoutParams(View v) {
			v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}
}
