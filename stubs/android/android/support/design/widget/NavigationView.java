package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Stand-in for the support library's NavigationView: a column of tappable rows, one per visible
 * item of the menu named by the layout attribute {@code menu}, each with its action view beside it.
 */
public class NavigationView extends LinearLayout {

    /** Told when a row is tapped. */
    public interface a_2 {
        boolean a(MenuItem item);
    }

    private final Menu menu;
    private a_2 listener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Opaque and clickable, so the open drawer hides the content under it and keeps its taps.
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        menu = new PopupMenu(context, this).getMenu();
        new MenuInflater(context).inflate(menuRes(attrs), menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                addView(row(menu.getItem(i)));
            }
        }
    }

    /** The resource of the layout attribute {@code menu} (app namespace). */
    private static int menuRes(AttributeSet attrs) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("menu".equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    /** A row: the item's title, then its action view if it has one; a tap selects the item. */
    private View row(MenuItem item) {
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight((int) (48 * dp));
        row.setPadding((int) (16 * dp), 0, (int) (16 * dp), 0);
        TextView title = new TextView(getContext());
        title.setText(item.getTitle());
        title.setTextColor(0xDE000000);
        row.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        if (item.getActionView() != null) {
            row.addView(item.getActionView(),
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        row.setOnClickListener(v -> listener.a(item));
        return row;
    }

    public Menu getMenu() {
        return menu;
    }

    public void setNavigationItemSelectedListener(a_2 listener) {
        this.listener = listener;
    }
}
