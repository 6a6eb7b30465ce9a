/*
 * Image view that sizes itself from its drawable's aspect ratio. The constructor reads a flags
 * attribute choosing whether width, height or both are derived, an optional ancestor view id, and
 * width and height ratios. onMeasure first caps the free content area at a fraction of that
 * ancestor's size. Depending on the flags, it then fixes one or both dimensions with an EXACTLY
 * spec that keeps the drawable's proportions and hands the specs to ImageView's measurement. With
 * no drawable, no flags or a non-positive intrinsic size, the incoming specs pass through
 * unchanged.
 */
package com.pritarex.hawksounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

@SuppressWarnings("unused")
public class AspectRatioImageView extends ImageView {

    private final boolean widthFromRatio;
    private final boolean heightFromRatio;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // Attribute 0 is a bit mask: value 1 derives width, value 2 derives height and 3 derives
        // both; when unset it reads as 0, so neither is derived.
        widthFromRatio = (a.getInt(0, 0) & 1) == 1;
        heightFromRatio = (a.getInt(0, 0) & 2) == 2;
        // NO_ID means no ancestor is referenced.
        parentViewId = a.getResourceId(1, View.NO_ID);
        // Both ratios default to 1.0; while both stay 1.0, onMeasure skips the ancestor lookup
        // entirely.
        widthRatio = a.getFloat(2, 1.0f);
        heightRatio = a.getFloat(3, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPaddingWidth = getPaddingLeft() + getPaddingRight();
        int verticalPaddingHeight = getPaddingTop() + getPaddingBottom();
        // Content space inside the padding; the ancestor cap below may shrink these values but
        // never enlarges them.
        double freeWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddingWidth;
        double freeHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPaddingHeight;

        if (parentViewId != View.NO_ID && (this.widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = getParent() instanceof View ? (View) getParent() : null;
            // Walks up to the first ancestor with the matching id and stops there, found or not;
            // the window root's parent is not a View, so the walk ends there too.
            while (parent != null) {
                if (parent.getId() == parentViewId) {
                    final ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        final double calculatedWidth;
                        // A fixed positive layout size is preferred; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the ancestor's last measured size.
                        // E.g. lp.width 400, widthRatio 0.5 and 20 px of horizontal padding give
                        // 180.
                        if (lp.width > 0) {
                            calculatedWidth = (lp.width * this.widthRatio) - horizontalPaddingWidth;
                        } else {
                            calculatedWidth = (parent.getMeasuredWidth() * widthRatio) - horizontalPaddingWidth;
                        }
                        final double calculatedHeight;
                        if (lp.height > 0) {
                            calculatedHeight = (lp.height * heightRatio) - verticalPaddingHeight;
                        } else {
                            calculatedHeight = (parent.getMeasuredHeight() * heightRatio) - verticalPaddingHeight;
                        }

                        // Only a positive cap below the spec's space is applied, so an ancestor
                        // not yet measured (size 0) gives a negative value and leaves the space as
                        // is.
                        if (calculatedWidth > 0 && freeWidth > calculatedWidth) {
                            freeWidth = calculatedWidth;
                        }
                        if (calculatedHeight > 0 && freeHeight > calculatedHeight) {
                            freeHeight = calculatedHeight;
                        }
                    }
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        final Drawable image = getDrawable();
        if (image != null) {
            if (widthFromRatio && heightFromRatio) {
                final double imageWidth = image.getIntrinsicWidth();
                final double imageHeight = image.getIntrinsicHeight();
                if (imageWidth > 0 && imageHeight > 0) {
                    // Both derived: the image scales by the smaller fit so it lies wholly inside
                    // the free area. E.g. free 300x200 with a 100x100 image gives fits 3 and 2,
                    // scale 2, so 200x200 plus padding.
                    final double widthRatio = Math.abs(freeWidth / imageWidth);
                    final double heightRatio = Math.abs(freeHeight / imageHeight);
                    final double shrinkRatio = Math.min(widthRatio, heightRatio);
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    width = (int) (imageWidth * shrinkRatio + 0.5) + horizontalPaddingWidth;
                    height = (int) (shrinkRatio * imageHeight + 0.5) + verticalPaddingHeight;
                    final int widthMeasureSpecExact = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    final int heightMeasureSpecExact = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpecExact, heightMeasureSpecExact);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromRatio) {
                final double imageWidth = image.getIntrinsicWidth();
                final double imageHeight = image.getIntrinsicHeight();
                if (imageWidth > 0) {
                    // The width spec is kept and the height follows from the free width. E.g. free
                    // width 300 and a 150x100 image give 300*100/150 = 200, plus vertical padding.
                    height = (int) ((freeWidth * imageHeight / imageWidth) + 0.5) + verticalPaddingHeight;
                    final int heightMeasureSpecExact = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpecExact);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromRatio) {
                final double imageWidth = image.getIntrinsicWidth();
                final double imageHeight = image.getIntrinsicHeight();
                if (imageHeight > 0) {
                    // Mirror case: the height spec is kept and the width becomes the free height
                    // times the image's width over its height.
                    width = (int) ((freeHeight * imageWidth / imageHeight) + 0.5) + horizontalPaddingWidth;
                    final int widthMeasureSpecExact = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpecExact, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
    
}
