package fentero.ANDROID;

import android.content.Context;

import java.util.Hashtable;
import java.util.Vector;

/**
 * XViewPager that wraps round (type "scroll" with "repeat"=YES): after the last page comes the
 * first, before the first the last. current counts pages without bound; each page is laid in the
 * slot next to the shown one on the side it will come in from.
 */
public class XInfiniteViewPager extends XViewPager {

	public XInfiniteViewPager(Context ctx, Vector views, Hashtable props, Hashtable record, PROTO proto) {
		super(ctx, views, props, record, proto);
	}

	@Override
	protected int slotOf(int i) {
		int n = getChildCount();
		// Java's % keeps the sign, hence the double modulo: current -1 with 3 pages gives slot 2.
		int shown = ((current % n) + n) % n;
		// Forward distance from the shown page to page i, 0..n-1.
		int d = (i - shown + n) % n;
		// the page before the shown one goes to its left; with two pages, only while moving left
		if (d == n - 1 && d > 0 && (n > 2 || getScrollX() < current * getWidth())) {
			return current - 1;
		}
		return current + d;
	}

	@Override
	protected int limit(int page) {
		// a single page has nothing to wrap round to
		if (getChildCount() < 2) {
			// Keeps the pager on its only page.
			return current;
		}
		return page;
	}
}
