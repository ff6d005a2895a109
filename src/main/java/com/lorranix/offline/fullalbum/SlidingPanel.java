/*
 * A LinearLayout panel with a configurable animation duration, a fade animation loaded at
 * construction, and a listener that sets the panel to GONE when an animation ends. Its visibility
 * can be saved to and restored from a Parcel through SavedState, which writes the int after the
 * base state and reads it back in the same order.
 */
package com.lorranix.offline.fullalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration;
    private boolean hidden;
    private Animation animation;

    /**
     * Only the end of an animation matters. After it plays, the panel is removed from layout, not
     * just made invisible.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, LibraryResources.Styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the attribute is absent.
        animationDuration = typedArray.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        typedArray.recycle();
        // The animation is loaded once and kept, so each use shares the same Animation instance.
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {

            @Override
            public final Object createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final Object[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        private SavedState(Parcel parcel) {
            super(parcel);
            // This must read after super so the base state is consumed first. Reordering it here
            // or in writeToParcel would misread both values.
            visibility = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.visibility);
        }
    }
}
