package android.support.v4.a;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Stand-in for the support library's ContextCompat: drawable lookup. */
public class a_2 {

    /** The drawable with this resource id. */
    public static Drawable a(Context context, int id) {
        return context.getDrawable(id);
    }
}
