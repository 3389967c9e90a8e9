/*
 * Tints an ImageView's drawable through a colour filter built from a ColorStateList and a
 * PorterDuff mode, which defaults to SRC_IN. Both constructors read the tintColor attribute
 * through loadAttributes. setTintList can replace the list and mode at runtime. Whenever the
 * drawable state changes, drawableStateChanged applies the colour again for the new state, but
 * only if the list is stateful.
 */
package com.torletor.bestgymmusic;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // The colour matching the current drawable state is used, or 0 when no state matches.
            // For example, a selector with only a pressed entry gives 0 while the view is not
            // pressed.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        try {
            // With a null context no attributes are read, so no tint is set.
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

                // A color resource id goes through AppCompatResources so selector resources
                // resolve; otherwise the attribute is read as a direct color.
                int colorRes = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
                if (colorRes != 0) {
                    tintList = AppCompatResources.getColorStateList(context, colorRes);
                }
                else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
                }

                // Recycling comes after every read from the array, because the array must not be
                // used once recycled.
                a.recycle();

                applyTint();
            }
        }
        catch (Resources.NotFoundException e) {
            // do nothing
        }
    }

    public final void setTintList(ColorStateList tint, PorterDuff.Mode mode)
    {
        // The mode is stored even when the tint is null, so a later tint uses it.
        tintList = tint;
        tintMode = mode;

        if (tintList != null) {
            // invalidate makes the view redraw with the new filter.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        }
        else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful gives the same colour for every state, so there is nothing
        // to apply again.
        if ((tintList != null) && tintList.isStateful()) {
            applyTint();
        }
    }
}
