package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the support library's Snackbar: a dark bar with a message and an action button
 * at the bottom of the screen, gone after its duration or when the action is tapped.
 */
public class Snackbar {

    public static final int LENGTH_LONG = 0;

    private final View view;
    private final CharSequence text;
    private final int duration;
    private CharSequence actionText;
    private View.OnClickListener action;

    private Snackbar(View view, CharSequence text, int duration) {
        this.view = view;
        this.text = text;
        this.duration = duration;
    }

    /** Makes a snackbar for the screen that holds the view. */
    public static Snackbar a(View view, CharSequence text, int duration) {
        return new Snackbar(view, text, duration);
    }

    /** Sets the action button. */
    public Snackbar a(CharSequence actionText, View.OnClickListener listener) {
        this.actionText = actionText;
        this.action = listener;
        return this;
    }

    /** Shows the bar at the bottom of the view's screen. */
    public void d() {
        FrameLayout parent = parentOf(view);
        Context context = parent.getContext();
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(0xFF323232);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinimumHeight((int) (48 * dp));
        bar.setPadding((int) (16 * dp), 0, (int) (8 * dp), 0);
        TextView message = new TextView(context);
        message.setText(text);
        message.setTextColor(Color.WHITE);
        bar.addView(message, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button button = new Button(context);
        button.setText(actionText);
        button.setTextColor(0xFFFFD54F);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(v -> {
            action.onClick(v);
            parent.removeView(bar);
        });
        bar.addView(button);
        parent.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // LENGTH_LONG lasts 2750 ms; other values are a time in ms, as in the library.
        bar.postDelayed(() -> parent.removeView(bar), duration == LENGTH_LONG ? 2750 : duration);
    }

    /** The activity's content frame above the view, else the highest FrameLayout above it. */
    private static FrameLayout parentOf(View view) {
        FrameLayout found = null;
        for (View v = view; v != null; ) {
            if (v instanceof FrameLayout) {
                if (v.getId() == android.R.id.content) {
                    return (FrameLayout) v;
                }
                found = (FrameLayout) v;
            }
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return found;
    }
}
