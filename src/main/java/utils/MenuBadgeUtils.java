/*
 * Sets up a menu item whose action view is a FrameLayout holding a badge view and an icon. It
 * applies an optional BadgeStyle to those children and adds tap and long-press handling to the
 * layout. Taps go to the activity's menu callback unless an interceptor claims them, and long
 * presses show the item's title as a toast. getBadgeView hands out the badge so callers can set
 * counts later.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import kg.app21.R;

public class MenuBadgeUtils {

    /**
     * Api To interact with menu items
     */
    public interface ItemClickInterceptor {
        /**
         * Returning true stops the tap from reaching the activity's onMenuItemSelected.
         */
        boolean shouldIntercept(MenuItem item);
    }

    public static void setupBadge(final Activity activity, final MenuItem item, BadgeStyle style) {
        MenuBadgeUtils.setupBadge(activity, item, style, null);
    }

    /**
     * The item's action view must be a FrameLayout; the badge and icon children are optional and
     * skipped when absent.
     */
    public static void setupBadge(final Activity activity, final MenuItem item, BadgeStyle style, final ItemClickInterceptor interceptor) {

        if (item == null)
            return;

        FrameLayout actionLayout = (FrameLayout) item.getActionView();
        MaterialBadgeTextView badgeView = (MaterialBadgeTextView) actionLayout.findViewById(R.id.menu_badge);
        ImageView imageView = (ImageView) actionLayout.findViewById(R.id.menu_badge_icon);

        if (imageView != null && style != null) {
            if (style.icon != null) {
                imageView.setImageDrawable(style.icon);
            }

            // Zero means unset for each style color, so a fully transparent color cannot be
            // applied through BadgeStyle.
            if (style.iconColor != 0) {
                imageView.setColorFilter(style.iconColor);
            }
        }

        if (badgeView != null && style != null &&
                style.backgroundColor != 0) {
            badgeView.setBackgroundColor(style.backgroundColor);
        }

        if (badgeView != null && style != null &&
                style.textColor != 0) {
            badgeView.setTextColor(style.textColor);
        }


        // With a null activity no tap or long-press handling is attached, but the item is still
        // made visible below.
        if (activity != null) {

            actionLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    boolean shouldCallItemClick = true;

                    if (interceptor != null) {
                        boolean isIntercepted = interceptor.shouldIntercept(item);
                        shouldCallItemClick = !isIntercepted;
                    }

                    if (shouldCallItemClick) {
                        // Feature id 0 is the options panel, so the tap arrives as an ordinary
                        // options item selection.
                        activity.onMenuItemSelected(0, item);
                    }
                }
            });

            actionLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;

                    Toast toast = Toast.makeText(activity, item.getTitle(), Toast.LENGTH_SHORT);
                    // Placed at the top, shifted sideways by a fifth of the screen width and 48dp
                    // down; on a 1080px-wide display the shift is 216.
                    toast.setGravity(Gravity.TOP, width / 5, dpToPx(activity, 48f));
                    toast.show();
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        item.setVisible(true);
    }

    /**
     * Truncates rather than rounds, unlike MaterialBadgeTextView.dpToPx.
     */
    public static int dpToPx(Context context, float dp) {
        // Convert the dps to pixels, based on density scale
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns null for a null item or when the action view has no badge child.
     */
    public static MaterialBadgeTextView getBadgeView(MenuItem item) {

        if (item == null)
            return null;

        FrameLayout actionLayout = (FrameLayout) item.getActionView();
        MaterialBadgeTextView badgeView = (MaterialBadgeTextView) actionLayout.findViewById(R.id.menu_badge);

        return badgeView;
    }

    public static class BadgeStyle {

        /**
         * Settable only through setIcon, while the colors are also public fields.
         */
        private Drawable icon;
        public int backgroundColor;
        public int textColor;
        public int iconColor;

        /**
         * Each setter returns this, so a style can be built in one chained expression.
         */
        public BadgeStyle setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public BadgeStyle setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public BadgeStyle setIconColor(int iconColor) {
            this.iconColor = iconColor;
            return this;
        }

        public BadgeStyle setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }
    }


}
