/*
 * Measures an ImageView so that its content box keeps the drawable's proportions, scaling the
 * drawable to fit whichever dimensions the layout attributes allow to change. Before scaling, the
 * space offered by the parent's measure specs can be reduced to a fraction of the width or height
 * of an ancestor, found by walking up the view tree by id. The constructor reads every setting
 * once into final fields. onMeasure then uses them on each pass and hands ImageView's own
 * measuring a recomputed EXACTLY spec.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to keep the aspect ratio of its drawable. The
 * available size may additionally be limited to a fraction of the size of an
 * ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * When this is the only flag set, onMeasure keeps the incoming width spec and derives an exact
     * height from it.
     */
    private final boolean adjustWidth;
    /**
     * When this is the only flag set, onMeasure keeps the incoming height spec and derives an
     * exact width. With both flags set, the drawable is scaled uniformly to fit inside both sides.
     */
    private final boolean adjustHeight;
    /**
     * Resource id of the bounding ancestor. It is -1 when the attribute is absent, which turns the
     * bounding off.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height used as upper bounds. When both are 1, the
     * ancestor search is skipped even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // Index 0 holds a flag set: 1 allows only width adjustment, 2 only height, 3 both and 0
        // neither.
        adjustWidth = (typedArray.getInt(0, 0) & 1) == 1;
        adjustHeight = (typedArray.getInt(0, 0) & 2) == 2;
        parentId = typedArray.getResourceId(2, -1);
        widthRatio = typedArray.getFloat(3, 1.0f);
        heightRatio = typedArray.getFloat(1, 1.0f);
        // recycle must come after the last read, because the array can't be read once it has been
        // returned.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddedWidth = getPaddingLeft() + getPaddingRight();
        final int paddedHeight = getPaddingTop() + getPaddingBottom();
        // These are the sizes left for the drawable after padding is removed. The same padding is
        // added back to every exact spec built below.
        final double givenWidth = MeasureSpec.getSize(widthMeasureSpec) - paddedWidth;
        final double givenHeight = MeasureSpec.getSize(heightMeasureSpec) - paddedHeight;

        double adjustedWidth = givenWidth;
        double adjustedHeight = givenHeight;

        // Caps the available size by a fraction of the ancestor's size. For example, an ancestor
        // 1000 px wide with widthRatio 0.5 and 20 px of horizontal padding gives w = 480, which
        // replaces givenWidth only if it is smaller.
        if (parentId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
            View view = getParent() instanceof View ? (View) getParent() : null;
            while (view != null) {
                if (view.getId() == parentId) {
                    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        double w = givenWidth;
                        // A fixed positive layout size is preferred. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so in those cases the ancestor's last measured size is
                        // used instead, which is 0 before its first measure pass.
                        if (layoutParams.width > 0) {
                            w = (layoutParams.width * widthRatio - paddedWidth);
                        } else {
                            w = (view.getMeasuredWidth() * widthRatio - paddedWidth);
                        }

                        double h = givenHeight;
                        if (layoutParams.height > 0) {
                            h = (layoutParams.height * heightRatio - paddedHeight);
                        } else {
                            h = (view.getMeasuredHeight() * heightRatio - paddedHeight);
                        }

                        // A non-positive bound, such as one from an unmeasured ancestor, is
                        // ignored, and a bound can only shrink the size.
                        if (h > 0 && adjustedHeight > h) {
                            adjustedHeight = h;
                        }

                        if (w > 0 && adjustedWidth > w) {
                            adjustedWidth = w;
                        }
                    }
                    // The search stops at the nearest ancestor with the id, whether or not that
                    // ancestor had layout params.
                    break;
                }
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            if (adjustWidth && adjustHeight) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, and those are measured normally.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller factor keeps both sides inside the bound. A 200x100 drawable in
                    // 400x400 gives factors 2 and 4, so the scale is 2 and the result is 400x200;
                    // adding 0.5 rounds to the nearest pixel.
                    final double targetXScaleFactor = Math.abs(adjustedWidth / intrinsicWidth);
                    final double targetYScaleFactor = Math.abs(adjustedHeight / intrinsicHeight);
                    final double targetScaleFactor = Math.min(targetXScaleFactor, targetYScaleFactor);

                    final int targetWidth = (int) (intrinsicWidth * targetScaleFactor + 0.5);
                    final int targetHeight = (int) (intrinsicHeight * targetScaleFactor + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth + paddedWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(targetHeight + paddedHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0) {
                    // The height follows the adjusted width: a 200x100 drawable with 300 px of
                    // width gives 150 px. The width spec is passed on unchanged, so a capped width
                    // only steers the height.
                    final int targetHeight = (int) (adjustedWidth * intrinsicHeight / intrinsicWidth + 0.5);

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(targetHeight + paddedHeight,
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // The width follows the adjusted height: a 200x100 drawable with 50 px of
                    // height gives 100 px. The height spec is passed on unchanged.
                    final int targetWidth = (int) (intrinsicWidth * adjustedHeight / intrinsicHeight + 0.5);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(targetWidth + paddedWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Neither the width nor the height may be adjusted.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
