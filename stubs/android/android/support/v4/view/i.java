package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/** Stand-in for the support library's MenuItemCompat. */
public class i {

    /** The item's action view. */
    public static View a(MenuItem item) {
        return item.getActionView();
    }
}
