/*
 * An ImageButton that cycles the ringer mode through the three AudioManager values each time it is
 * clicked. Each click advances the mode, applies it to the device through LockUtils.SystemUtil and
 * tells a registered listener.
 */
package com.jalrilio.neon3d.neon.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.jalrilio.neon3d.neon.common.LockUtils;

// Todo : replace it with an imageview
@SuppressLint("AppCompatCustomView")
public class ThreeStateButton extends ImageButton {

    /**
     * Starts at RINGER_MODE_NORMAL, so the first click wraps around to RINGER_MODE_SILENT.
     */
    private int mode = AudioManager.RINGER_MODE_NORMAL;
    private IRingStateChangeListener mRingStateListener;

    public ThreeStateButton(final Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        // No listener can be registered yet during construction, so this only sets the mode.
        setState(mode);
    }

    public ThreeStateButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setState(mode);
    }


    public ThreeStateButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_CENTER);
        setState(mode);
    }

    @Override
    public boolean performClick() {
        // Steps silent (0) to vibrate (1) to normal (2). From normal, 3 exceeds the limit and
        // wraps back to silent.
        mode++;
        if (mode > AudioManager.RINGER_MODE_NORMAL) {
            mode = AudioManager.RINGER_MODE_SILENT;
        }

        setState(mode);
        LockUtils.SystemUtil.updateRingerMode(getContext(), mode);

        return super.performClick();
    }

    private void notifyStateChanged() {

        if (mRingStateListener != null) mRingStateListener.onStateChanged(mode);
    }

    public int getState() {
        return mode;
    }


    public void setState(final int state) {
        // Values above RINGER_MODE_NORMAL are ignored and do not notify the listener. Lower
        // values, including negative ones, are stored as given.
        if (state > AudioManager.RINGER_MODE_NORMAL)
            return;
        mode = state;
        notifyStateChanged();
    }


    public interface IRingStateChangeListener {
        void onStateChanged(int state);
    }

    public void setOnRingStateChangeListener(IRingStateChangeListener listener) {
        mRingStateListener = listener;
    }
}
