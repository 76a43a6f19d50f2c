/*
 * Keeps a checked flag that performClick flips before the normal click handling runs, so a click
 * listener already sees the new state. setChecked updates the image alpha, the drawable state and
 * the checked-change listener together.
 */
package com.jalrilio.neon3d.neon.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button that toggles on each click. Checked, it carries android:state_checked for its
 * drawable and shows its image at full strength; unchecked, the image is dimmed.
 */
@SuppressLint("AppCompatCustomView")
public class ThreeStateImageButton extends ImageButton {
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    private boolean mChecked;
    private OnCheckedChangeListener mListener;

    public ThreeStateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The button starts unchecked, so its image begins dimmed to 110 of 255.
        setImageAlpha(110);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // Setting the same value again does nothing, so the listener hears only real changes.
        if (mChecked == checked) return;
        mChecked = checked;
        setImageAlpha(checked ? 255 : 110);
        refreshDrawableState();
        if (mListener != null) mListener.onCheckedChanged(this, checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        setChecked(!mChecked);
        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so state_checked can be merged in without growing the array.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) mergeDrawableStates(state, CHECKED_STATE);
        return state;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(ThreeStateImageButton button, boolean isChecked);
    }
}
