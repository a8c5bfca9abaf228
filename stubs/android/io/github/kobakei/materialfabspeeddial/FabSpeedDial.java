package io.github.kobakei.materialfabspeeddial;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for materialfabspeeddial's FabSpeedDial: a floating button that opens the items of
 * its layout's menu (app:fab_menu) as small buttons with labels above it.
 */
public class FabSpeedDial extends LinearLayout {
    private final List<OnMenuItemClickListener> listeners = new ArrayList<>();
    private final LinearLayout itemsLayout;

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        int dp = Math.round(getResources().getDisplayMetrics().density);

        Menu menu = new PopupMenu(context, this).getMenu();
        new MenuInflater(context).inflate(menuRes(attrs), menu);

        // The item rows, shown above the main button while the list is open.
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(VERTICAL);
        itemsLayout.setGravity(Gravity.END);
        itemsLayout.setVisibility(GONE);
        for (int i = 0; i < menu.size(); i++) {
            itemsLayout.addView(itemRow(menu.getItem(i), dp));
        }
        addView(itemsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        FloatingActionButton mainFab = new FloatingActionButton(context);
        // The main button always shows ic_input_add here, whatever the layout sets; the library
        // lets the layout choose its icon.
        mainFab.setImageResource(android.R.drawable.ic_input_add);
        // Opening and closing only switch the item rows' visibility at once; the library animates
        // the small buttons in and out.
        mainFab.setOnClickListener(v -> setOpen(itemsLayout.getVisibility() != VISIBLE));
        addView(mainFab, new LayoutParams(56 * dp, 56 * dp));
    }

    /** Adds a listener for taps on the items. */
    public void addOnMenuItemClickListener(OnMenuItemClickListener listener) {
        listeners.add(listener);
    }

    /** The menu resource of the layout attribute fab_menu. */
    private static int menuRes(AttributeSet attrs) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("fab_menu".equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    /** One item: its title and a small button with its icon; a tap on either selects it. */
    private View itemRow(MenuItem item, int dp) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, 4 * dp, 8 * dp, 4 * dp);

        TextView label = new TextView(getContext());
        label.setText(item.getTitle());
        label.setPadding(8 * dp, 4 * dp, 8 * dp, 4 * dp);
        row.addView(label);

        FloatingActionButton fab = new FloatingActionButton(getContext());
        if (item.getIcon() != null) {
            fab.setImageDrawable(item.getIcon());
        }
        row.addView(fab, new LayoutParams(40 * dp, 40 * dp));

        View.OnClickListener select = v -> {
            for (OnMenuItemClickListener listener : listeners) {
                listener.onMenuItemClick(fab, label, item.getItemId());
            }
            setOpen(false);
        };
        label.setOnClickListener(select);
        fab.setOnClickListener(select);
        return row;
    }

    private void setOpen(boolean open) {
        itemsLayout.setVisibility(open ? VISIBLE : GONE);
    }

    /** Listener for taps on the items. */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(FloatingActionButton fab, TextView textView, int itemId);
    }
}
