package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;

/**
 * Stand-in for the support library's ActionBarDrawerToggle: the toolbar's navigation button
 * opens (or closes) the drawer, and its description follows the drawer's state.
 */
public class b_2 implements DrawerLayout.DrawerListener {

    private final DrawerLayout drawer;
    private final Toolbar toolbar;
    private final int openDescRes;
    private final int closeDescRes;

    /** The activity is not needed here: the toolbar carries the button. */
    public b_2(Activity activity, DrawerLayout drawer, Toolbar toolbar, int openDescRes, int closeDescRes) {
        this.drawer = drawer;
        this.toolbar = toolbar;
        this.openDescRes = openDescRes;
        this.closeDescRes = closeDescRes;
    }

    /** Syncs state: gives the toolbar the drawer button, described for the drawer's state. */
    public void a() {
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size);
        toolbar.setNavigationOnClickListener(v -> {
            if (drawer.g(Gravity.START)) {
                drawer.f(Gravity.START);
            } else {
                drawer.openDrawer();
            }
        });
        toolbar.setNavigationContentDescription(drawer.g(Gravity.START) ? closeDescRes : openDescRes);
    }

    @Override
    public void onDrawerOpened() {
        toolbar.setNavigationContentDescription(closeDescRes);
    }

    @Override
    public void onDrawerClosed() {
        toolbar.setNavigationContentDescription(openDescRes);
    }
}
