package d.a.a.a;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for PhotoView's PhotoViewAttacher: two fingers zoom the image (1x to 3x of the
 * fitted size) and one finger pans it, through the view's image matrix.
 */
public class e extends ScaleGestureDetector.SimpleOnScaleGestureListener implements View.OnTouchListener {
    private static final float MAX_SCALE = 3f;
    private final ImageView view;
    private final ScaleGestureDetector detector;
    private final Matrix matrix = new Matrix();
    private float scale = 1f;
    private float lastX, lastY;

    public e(ImageView imageView) {
        view = imageView;
        view.setScaleType(ImageView.ScaleType.MATRIX);
        detector = new ScaleGestureDetector(view.getContext(), this);
        view.setOnTouchListener(this);
        view.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            if (r - l != oldR - oldL || b - t != oldB - oldT) {
                k();
            }
        });
    }

    /** Fits the image in the view again, centred (update). */
    public void k() {
        Drawable drawable = view.getDrawable();
        // Before the image or the layout arrives there is nothing to fit; layout refits later.
        if (drawable == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, view.getWidth(), view.getHeight()), Matrix.ScaleToFit.CENTER);
        scale = 1f;
        view.setImageMatrix(matrix);
    }

    @Override
    public boolean onScale(ScaleGestureDetector d) {
        float factor = Math.max(1f, Math.min(MAX_SCALE, scale * d.getScaleFactor())) / scale;
        scale *= factor;
        matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
        apply();
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // While zoomed, the pan belongs to the image, not to a pager around it.
                v.getParent().requestDisallowInterceptTouchEvent(scale > 1f);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !detector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    apply();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen goes on panning from where it is.
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stay);
                lastY = event.getY(stay);
                break;
        }
        return true;
    }

    /** Keeps the image over the view (centred where it is smaller) and shows the matrix. */
    private void apply() {
        Drawable drawable = view.getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        matrix.postTranslate(shift(rect.left, rect.right, view.getWidth()), shift(rect.top, rect.bottom, view.getHeight()));
        view.setImageMatrix(matrix);
    }

    /** How far to move [start, end] so that it covers [0, size], or is centred if shorter. */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - end - start) / 2;
        }
        return start > 0 ? -start : end < size ? size - end : 0;
    }
}
