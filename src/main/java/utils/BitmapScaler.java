/*
 * Picasso transformation that fits an image's longer side to a target size and keeps its aspect
 * ratio.
 */
package utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class BitmapScaler implements Transformation {

    int width, height;

    public BitmapScaler(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int targetWidth, targetHeight;
        // Landscape sources fit the width; portrait and square ones fit the height. For example,
        // 800x400 with width 200 becomes 200x100.
        if (source.getWidth() > source.getHeight()) {
            targetWidth = width;
            targetHeight = (int) (targetWidth * ((double) source.getHeight() / (double) source.getWidth()));
        } else {
            targetHeight = height;
            targetWidth = (int) (targetHeight * ((double) source.getWidth() / (double) source.getHeight()));
        }
        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
        // Picasso expects the source to be recycled when a different bitmap is returned.
        if (result != source)
            source.recycle();
        return result;
    }

    @Override
    public String key() {
        return width + "x" + height;
    }
}
