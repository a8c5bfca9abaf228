package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the support library's TextInputLayout: a column holding the layout's field and,
 * under it, an error line shown while errors are enabled.
 */
public class TextInputLayout extends LinearLayout {

    private final TextView error;
    private boolean errorEnabled;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        error = new TextView(context);
        error.setTextColor(0xFFD32F2F);
        error.setTextSize(12);
        error.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // After the layout's field, so the error shows under it.
        addView(error);
    }

    public void setErrorEnabled(boolean enabled) {
        errorEnabled = enabled;
        if (!enabled) {
            error.setText(null);
            error.setVisibility(GONE);
        }
    }

    public void setError(CharSequence text) {
        if (errorEnabled) {
            error.setText(text);
            error.setVisibility(VISIBLE);
        }
    }
}
