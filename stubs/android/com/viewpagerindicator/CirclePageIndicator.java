package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for ViewPagerIndicator's CirclePageIndicator: one dot per page of the pager, the
 * current page's dot filled, the others outlined.
 */
public class CirclePageIndicator extends View {
    private final float radius;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        fillPaint.setColor(Color.DKGRAY);
        strokePaint.setColor(Color.GRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
    }

    /** Shows the pager's pages and follows its page changes. */
    public void setViewPager(ViewPager viewPager) {
        // The app calls this again after each new adapter: listen to a pager only once.
        if (viewPager != pager) {
            viewPager.a(new ViewPager.f() {
                @Override
                public void a(int position, float offset, int offsetPixels) {
                }

                @Override
                public void a(int position) {
                    invalidate();
                }

                @Override
                public void b(int state) {
                }
            });
        }
        pager = viewPager;
        requestLayout();
        invalidate();
    }

    private int pageCount() {
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().b();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Dots are 2 * radius wide with one radius between them.
        int count = pageCount();
        int width = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(Math.max(0, 3 * count - 1) * radius);
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * radius + strokePaint.getStrokeWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pageCount();
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (3 * count - 1) * radius) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + radius + 3 * radius * i;
            canvas.drawCircle(cx, cy, radius, i == pager.getCurrentItem() ? fillPaint : strokePaint);
        }
    }
}
