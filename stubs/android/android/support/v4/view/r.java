package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/** Stand-in for the support library's PagerAdapter: makes and drops the pages of a ViewPager. */
public abstract class r {

    /** The number of pages. */
    public abstract int b();

    /** Makes the page at this position, adding its view to the container; returns the page. */
    public abstract Object a(ViewGroup container, int position);

    /** Whether the view is the page's view. */
    public abstract boolean a(View view, Object object);

    /** Drops the page, taking its view out of the container. */
    public abstract void a(ViewGroup container, int position, Object object);
}
