package android.support.design.widget;

import android.content.Context;
import android.widget.ImageButton;

/** Stand-in for the support library's floating action button: a plain image button. */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }
}
