package d.a.a.a;

import android.content.Context;
import android.widget.ImageView;

/** Stand-in for PhotoView's PhotoView: the image view that an attacher (e) zooms and pans. */
public class d_2 extends ImageView {

    public d_2(Context context) {
        super(context);
    }
}
