package android.support.v4.app;

import android.support.v4.view.r;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for the support library's FragmentPagerAdapter: each page is a fragment's view. */
public abstract class q extends r {

    private final l fragmentManager;

    public q(l fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** The fragment for the page at this position. */
    public abstract g a(int position);

    /** Shows the position's fragment in the pager; the fragment is the page. */
    @Override
    public Object a(ViewGroup container, int position) {
        g fragment = a(position);
        fragmentManager.add(container, fragment);
        return fragment;
    }

    @Override
    public boolean a(View view, Object object) {
        return ((g) object).view == view;
    }

    /** Takes the page's fragment out of the pager. */
    @Override
    public void a(ViewGroup container, int position, Object object) {
        fragmentManager.remove((g) object);
    }
}
