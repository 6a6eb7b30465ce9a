/*
 * An ImageView that tints its drawable with a color state list read from its tint attribute. The
 * color for the current drawable state is applied as a color filter, with SRC_IN as the default
 * mode. Both constructors set the mode and then load the attribute. setTint replaces the list and
 * mode at runtime, and drawableStateChanged reapplies the filter for stateful lists, so state
 * colors follow the view.
 */
package com.pritarex.hawksounds;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context, AttributeSet set) {
        super(context, set);
        // The mode must be set before loadTintAttributes, because applyTint reads it.
        tintMode = PorterDuff.Mode.SRC_IN;
        this.loadTintAttributes(context, set, 0);
    }

    public TintableImageView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        tintMode = PorterDuff.Mode.SRC_IN;
        this.loadTintAttributes(context, set, defStyle);
    }

    private void loadTintAttributes(Context context, AttributeSet set, int defStyleAttributes) {
        try {
            if(context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, set, R.styleable.TintableImageView, defStyleAttributes, 0);
                // A tint given as a color resource resolves through AppCompatResources. A literal
                // color has resource id 0 and is read directly instead.
                int resourceId = a.getResourceId(0, 0);
                if(resourceId != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    this.tintList = a.getColorStateList(0);
                }

                // The array is recycled before applyTint, which does not need it.
                a.recycle();
                this.applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // a missing tint resource leaves the image untinted
        }

    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        if(tintList != null) {
            // If no state in the list matches, the color falls back to 0, which is fully
            // transparent.
            super.setColorFilter(tintList.getColorForState(this.getDrawableState(), 0), tintMode);
            this.invalidate();
        } else {
            // A null list removes any filter, leaving the image untinted.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Lists that are not stateful give the same color in every state, so they are not
        // reapplied.
        if(this.tintList != null && this.tintList.isStateful()) {
            this.applyTint();
        }

    }

    private void applyTint() {
        if(this.tintList != null) {
            int color = this.tintList.getColorForState(this.getDrawableState(), 0);
            this.setColorFilter(color, this.tintMode);
        }

    }
}
