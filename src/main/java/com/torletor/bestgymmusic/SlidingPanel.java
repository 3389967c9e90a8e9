/*
 * Makes a LinearLayout that fades out before it disappears whenever it is hidden while visible,
 * with the fade length read from the animationDuration XML attribute. setVisibility catches a GONE
 * request on a visible panel and starts the fade instead of hiding. The fade's end listener then
 * calls setVisibility(GONE) again, and because animating is already true that call goes straight
 * to the superclass. The visibility is saved and restored across instance state without replaying
 * the fade.
 */
package com.torletor.bestgymmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int animationDuration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    // Hides the panel once its animation has finished
    Animation.AnimationListener hideOnAnimationEnd = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {}

        @Override
        public final void onAnimationStart(Animation animation) {}
    };

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // An unset attribute keeps the 300 ms default.
        animationDuration = ta.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        ta.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Hiding a shown panel fades it out over animationDuration first; hideOnAnimationEnd then
     * hides it for real.
     */
    @Override
    public void setVisibility(int visibility)
    {
        // The !animating check lets the listener's own GONE call pass through to the superclass. A
        // second GONE request that arrives during the fade also takes that path and hides the
        // panel at once.
        if (visibility == View.GONE && getVisibility() == View.VISIBLE && !animating) {
            animating = true;
            // The duration is set on every hide, so it overrides whatever the fade resource
            // declares.
            fadeAnimation.setDuration(animationDuration);
            fadeAnimation.setAnimationListener(hideOnAnimationEnd);
            startAnimation(fadeAnimation);
            return;
        }
        // Clearing the flag here means the next hide of a visible panel fades again.
        animating = false;
        super.setVisibility(visibility);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.visibility = getVisibility();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // The cast requires that the state was produced by onSaveInstanceState.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Calling the superclass skips the fade, so restoring GONE onto a panel that starts
        // visible hides it immediately.
        super.setVisibility(ss.visibility);
    }

        /**
         * Keeps the view's visibility as an int alongside the superclass state. The Parcel
         * constructor reads the fields in the same order writeToParcel writes them: superclass
         * fields first, then visibility.
         */
        static class SavedState extends BaseSavedState {
            int visibility;

            SavedState(Parcelable superState) {
                super(superState);
            }

            private SavedState(Parcel in) {
                super(in);

                visibility = in.readInt();
            }

            @Override
            public void writeToParcel(Parcel out, int flags) {
                super.writeToParcel(out, flags);

                out.writeInt(visibility);
            }

            /**
             * Parcelable needs this static CREATOR so the framework can rebuild a SavedState from
             * a Parcel.
             */
            public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.Creator<SavedState>() {
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };
    }
}
