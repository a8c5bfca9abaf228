package android.support.v4.view;

import android.graphics.Paint;
import android.view.View;

/** Stand-in for the support library's ViewCompat. */
public class t {

    /** Sets the view's layer type. */
    public static void a(View view, int layerType, Paint paint) {
        view.setLayerType(layerType, paint);
    }
}
