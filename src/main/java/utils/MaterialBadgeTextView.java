/*
 * Draws a count badge as a TextView whose background is built in code: a shadowed circle for one
 * character, a shadowed rounded rectangle for longer text, or a plain 8dp dot in highlight mode.
 * The constructor fixes the padding from screen density and text size and reads colors from XML.
 * Each size change, and each setBackgroundColor call, rebuilds the background from the current
 * text length. setBadgeValue caps numbers at "99+" and can hide zero or negative values, and
 * setting non-blank text ends highlight mode by restoring wrap_content.
 */
package utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kg.app21.R;

/**
 * Creates a Material-Style TextView to use as a Badge.
 * Features Shadows and Coloring. Will resize to fit the dimension of the text via padding.
 */
public class MaterialBadgeTextView extends AppCompatTextView {

    /**
     * Fill color for every background variant; white unless set in XML or through
     * setBackgroundColor.
     */
    private int backgroundColor;

    private float density;

    /**
     * Twice the shadow radius, so the shadow fits inside the padding on each side.
     */
    private int basePadding;
    /**
     * Extra horizontal inset; BadgeDrawable pulls its rectangle in by this much on the left and
     * right.
     */
    private int textInset;
    private int shadowRadius;
    private int shadowOffsetY;
    private int shadowOffsetX;
    private int textColor;
    private float strokeWidth;
    private float sizeRatio;

    private int badgeMode;

    public MaterialBadgeTextView(Context context) {
        this(context, null);
    }

    public MaterialBadgeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialBadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        setGravity(Gravity.CENTER);
        density = getContext().getResources().getDisplayMetrics().density;
        // At density 2.0 this gives shadowRadius 7, shadowOffsetY 3 (3.5 truncated) and
        // basePadding 14.
        shadowRadius = (int) (3.5f * density);
        shadowOffsetY = (int) (1.75f * density);
        shadowOffsetX = (int) (0 * density);
        basePadding = shadowRadius * 2;

        float textSize = getTextSize();
        float extraTextSpace = textSize / 4f;

        // Works out to three eighths of the text size: 32px text gives 12, so the horizontal
        // padding is 14 + 12 = 26 at density 2.0.
        textInset = (int) (Math.abs(textSize - extraTextSpace) / 2);

        int xPadding = basePadding + textInset;
        int yPadding = basePadding;

        setPadding(xPadding, yPadding, xPadding, yPadding);

        // Values are read by index into the MaterialBadgeTextView styleable, and the defaults
        // apply when an attribute is absent.
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.MaterialBadgeTextView);
        backgroundColor = attributeArray.getColor(0, Color.WHITE);
        textColor = attributeArray.getColor(2, Color.TRANSPARENT);
        strokeWidth = attributeArray.getDimension(3, 0);
        sizeRatio = attributeArray.getFloat(1, 1);
        badgeMode = attributeArray.getInt(4, 0);

        // A TypedArray must be recycled once its values have been read.
        attributeArray.recycle();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        String str = text == null ? "" : text.toString().trim();

        // Leaves highlight mode only when real text arrives; setHighLightMode itself sets empty
        // text, which this check skips, so the dot keeps its 8dp size.
        if (highlightMode && !"".equals(str)) {

            ViewGroup.LayoutParams params = this.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            this.setLayoutParams(params);

            highlightMode = false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The background depends on the final size, so it is rebuilt each time the view's size
        // changes.
        updateBackground(w, h);
    }

    private void updateBackground(int w, int h) {
        // Zero-size views and empty text get no new background, so a highlight dot keeps its oval
        // through later size changes.
        if (w > 0 && h > 0) {
            CharSequence text = getText();

            if (text == null)
                return;

            if (text.length() == 1) {
                // Despite its name this is the larger side. For example, 40x36 with shadowRadius 7
                // gives diameter 26, drawn inside a shadow ring of radius 20.
                int minimumDimension = Math.max(w, h);
                int diameter = minimumDimension - shadowRadius * 2;

                RadialShadowShape shadowShape = new RadialShadowShape(shadowRadius, diameter);
                ShapeDrawable backgroundDrawable = new ShapeDrawable(shadowShape);
                // Shadow layers on shape paints need software rendering, so the layer type is
                // switched before the shadow is set.
                ViewCompat.setLayerType(this, LAYER_TYPE_SOFTWARE, backgroundDrawable.getPaint());
                backgroundDrawable.getPaint().setShadowLayer(shadowRadius, shadowOffsetX,
                        shadowOffsetY, 0x55000000);

                backgroundDrawable.getPaint().setColor(backgroundColor);

                // setBackground does not exist below API 16, hence the deprecated call there.
                if (Build.VERSION.SDK_INT <= 16) {
                    //noinspection deprecation
                    setBackgroundDrawable(backgroundDrawable);
                } else {
                    setBackground(backgroundDrawable);
                }
            } else if (text.length() > 1) {
                BadgeDrawable shadowDrawable = new BadgeDrawable();
                ViewCompat.setLayerType(this, LAYER_TYPE_SOFTWARE, shadowDrawable.getPaint());
                shadowDrawable.getPaint().setShadowLayer(shadowRadius, shadowOffsetX, shadowOffsetY, 0x55000000);

                shadowDrawable.getPaint().setColor(backgroundColor);

                if (Build.VERSION.SDK_INT >= 16) {
                    setBackground(shadowDrawable);
                } else {
                    //noinspection deprecation
                    setBackgroundDrawable(shadowDrawable);
                }
            }
        }
    }

    /**
     * Non-numeric text is ignored, and a zero or negative count stays visible as "0" here, unlike
     * setBadgeCount(int).
     */
    public void setBadgeCount(String s) {
        setBadgeText(s, false);
    }

    public void setBadgeText(String text, boolean hideIfZeroOrNegative) {

        int value = -1;

        try {
            value = Integer.parseInt(text);
        } catch (Exception ignored) {
        }

        // -1 also marks a parse failure, so the text "-1" is ignored as well.
        if (value != -1) {
            setBadgeValue(value, hideIfZeroOrNegative);
        }
    }

    public void setBadgeCount(int value) {
        setBadgeValue(value, true);
    }

    public void setBadgeValue(int value, boolean hideIfZeroOrNegative) {
        // Counts from 1 to 99 show the number and 150 shows "99+". Zero or -5 shows "0" and is
        // hidden when hideIfZeroOrNegative is true.
        if (value > 0 && value <= 99) {
            setText(String.valueOf(value));
            setVisibility(View.VISIBLE);
        } else if (value > 99) {
            setText("99+");
            setVisibility(View.VISIBLE);
        } else if (value <= 0) {
            setText("0");
            if (hideIfZeroOrNegative) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True while the view is drawn as an 8dp dot; onTextChanged clears it once non-blank text is
     * set.
     */
    private boolean highlightMode;

    /**
     * getLayoutParams() must be non-null here, as it is for a view inflated into a parent; the
     * margins apply only when the parent uses FrameLayout params.
     */
    public void setHighLightMode(boolean withMarginEnabled) {

        highlightMode = true;

        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.width = dpToPx(getContext(), 8f);
        params.height = params.width;

        if (withMarginEnabled && params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).topMargin = dpToPx(getContext(), 8);
            ((FrameLayout.LayoutParams) params).rightMargin = dpToPx(getContext(), 8);
        }

        this.setLayoutParams(params);

        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        ViewCompat.setLayerType(this, LAYER_TYPE_SOFTWARE, drawable.getPaint());
        drawable.getPaint().setColor(backgroundColor);
        drawable.getPaint().setAntiAlias(true);

        if (Build.VERSION.SDK_INT >= 16) {
            setBackground(drawable);
        } else {
            //noinspection deprecation
            setBackgroundDrawable(drawable);
        }

        // Set after the oval, so updateBackground, seeing empty text, leaves the dot's background
        // in place.
        setText("");
        setVisibility(View.VISIBLE);
    }

    @Override
    public void setBackgroundColor(int color) {
        // At zero size nothing is drawn now, and the color is used at the next size change.
        backgroundColor = color;
        updateBackground(getWidth(), getHeight());
    }

    /**
     * Rounds to the nearest pixel, so 8dp at density 2.0 gives 16; if resources cannot be read it
     * assumes density 1.
     */
    public static int dpToPx(Context context, float dp) {
        float scale;
        try {
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return (int) (dp + 0.5f);
        }
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Rounded-rectangle background for text longer than one character, inset to leave room for the
     * shadow.
     */
    class BadgeDrawable extends Drawable {
        private final Paint paint;
        private RectF bounds;

        public Paint getPaint() {
            return paint;
        }

        public BadgeDrawable() {
            paint = new Paint();
            paint.setAntiAlias(true);
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            if (bounds == null) {
                // Vertically it also leaves shadowRadius plus 4px clear: bounds from 0 to 50 with
                // shadowRadius 7 give a bottom of 39.
                bounds = new RectF(left + textInset, top + shadowRadius + 4, right - textInset, bottom - shadowRadius - 4);
            } else
                bounds.set(left + textInset, top + shadowRadius + 4, right - textInset, bottom - shadowRadius - 4);
        }

        @Override
        public void draw(Canvas canvas) {
            // The corner radius is 40% of the bottom coordinate, or of the right coordinate when
            // that is smaller; a bottom of 39 gives 15.6. draw needs setBounds to have run first.
            float round = (float) (bounds.bottom * 0.4);

            if (bounds.right < bounds.bottom)
                round = (float) (bounds.right * 0.4);

            canvas.drawRoundRect(bounds, round, round, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            // Reported as transparent, so the drawable does not claim to cover its bounds.
            return PixelFormat.TRANSPARENT;
        }
    }

    /**
     * Oval shape that paints a radial shadow ring under the filled circle used for one-character
     * badges.
     */
    private class RadialShadowShape extends OvalShape {
        private Paint shadowPaint = new Paint();
        private int diameter;
        private RadialGradient shadowGradient;

        public RadialShadowShape(int shadowRadius, int diameter) {
            // Writes into the outer view's field; updateBackground passes that same field, so the
            // value does not change.
            MaterialBadgeTextView.this.shadowRadius = shadowRadius;
            this.diameter = diameter;
            // The gradient is centred at diameter/2 with radius shadowRadius and fades from the
            // shadow color to transparent at its edge.
            shadowGradient = new RadialGradient(this.diameter / 2, this.diameter / 2, MaterialBadgeTextView.this.shadowRadius, new int[]{0x55000000, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP);
            shadowPaint.setShader(shadowGradient);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            int viewWidth = MaterialBadgeTextView.this.getWidth();
            int viewHeight = MaterialBadgeTextView.this.getHeight();

            // Centred on the view, not on the shape bounds; integer division drops half a pixel
            // when a side is odd.
            float cx = viewWidth / 2;
            float cy = viewHeight / 2;

            canvas.drawCircle(cx, cy, diameter / 2 + MaterialBadgeTextView.this.shadowRadius, shadowPaint);
            canvas.drawCircle(cx, cy, diameter / 2, paint);
        }
    }
}
