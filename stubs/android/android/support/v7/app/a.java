package android.support.v7.app;

import android.app.ActionBar;

/** Stand-in for the support library's ActionBar: wraps the framework one, which may be absent. */
public class a {

    private final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    /** Sets the title. */
    public void a(int resId) {
        if (bar != null) {
            bar.setTitle(resId);
        }
    }

    /** Sets the subtitle. */
    public void a(CharSequence subtitle) {
        if (bar != null) {
            bar.setSubtitle(subtitle);
        }
    }

    /** Shows or hides the home button. */
    public void a(boolean show) {
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(show);
        }
    }

    /** Shows or hides the home button's up arrow. */
    public void b(boolean up) {
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(up);
        }
    }

    /** Hides the action bar. */
    public void b() {
        if (bar != null) {
            bar.hide();
        }
    }
}
