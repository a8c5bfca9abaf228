package kg.app21;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import utils.HackyViewPager;

public class GalleryActivity extends BaseDrawerActivity {

    private Context context = this;
    private int thumbSize;
    private String[] imageUrls;
    private HackyViewPager pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // With the action bar hidden, the Up button enabled just above is not shown.
        getSupportActionBar().hide();

        int pxHeight = 1200;
        int pxWidth = 1200;
        // The square root of 1200 × 1200 is 1200, so thumbSize is 1200; unequal sides give their
        // geometric mean, for example 800 and 1800 also give 1200.
        thumbSize = (int) Math.ceil(Math.sqrt(pxHeight * pxWidth));

        Intent intent = getIntent();
        // The `images` extra must be present; if it is null, `getCount()` throws reading its length.
        // `position` defaults to 0.
        imageUrls = intent.getStringArrayExtra("images");

        pager = (HackyViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.setCurrentItem(intent.getIntExtra("position", 0));

        trackScreen(R.string.gallery);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Scales a bitmap so its longer side equals width (landscape) or height (portrait or square),
     * keeping the aspect ratio. With 1200x1200, 3000x2000 becomes 1200x800 and 1000x2000 becomes
     * 600x1200; smaller images are enlarged the same way.
     */
    public class ResizeTransformation implements Transformation {

        int width;
        int height;

        public ResizeTransformation(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int targetWidth, targetHeight;
            double aspectRatio;
            if (source.getWidth() > source.getHeight()) {
                targetWidth = width;
                aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                targetHeight = (int) (targetWidth * aspectRatio);
            } else {
                targetHeight = height;
                aspectRatio = (double) source.getWidth() / (double) source.getHeight();
                targetWidth = (int) (targetHeight * aspectRatio);
            }
            Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
            // Picasso expects a transformation to recycle the source when it returns a new bitmap.
            // createScaledBitmap can hand back the source itself when the size is unchanged, and
            // that bitmap must not be recycled.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // This key becomes part of Picasso's cache key, so instances with the same size share
            // cached results.
            return width + "x" + height;
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.length;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            return createPage(view, position);
        }

        public View createPage(ViewGroup view, int position) {
            // Each page adds its view to the container and returns that same view. The identity
            // check in `isViewFromObject` and the `removeView` in `destroyItem`
            // depend on this.
            final PhotoView imageView = new PhotoView(view.getContext());
            view.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The attacher adds pinch zoom to the view; update() after loading makes it re-measure
            // the newly set drawable.
            final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);

            Picasso.with(context).load(imageUrls[position]).transform(new ResizeTransformation(1200, 1200)).resize(thumbSize, thumbSize).centerCrop().into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            attacher.update();
                        }

                        // A failed load leaves the page blank.
                        @Override
                        public void onError() {

                        }
                    }
            );

            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * ANALYTICS
     */
    private void trackScreen(int id) {
        Tracker mTracker;
        // Obtain the shared Tracker instance.
        MyApp application = (MyApp) getApplication();
        mTracker = application.getTracker();
        mTracker.setScreenName(getString(id));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
