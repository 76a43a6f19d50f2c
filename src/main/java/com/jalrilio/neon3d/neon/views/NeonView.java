package com.jalrilio.neon3d.neon.views;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.jalrilio.neon3d.neon.common.PreferencesHelper;

/**
 * Turns the hue of its image round the colour wheel, over and over, while the auto colour setting
 * is on; the animation speed setting (0 slow .. 3 fastest) sets the time of one turn.
 */
@SuppressLint("AppCompatCustomView")
public class NeonView extends ImageView {
    /**
     * Milliseconds per full turn, indexed by the animation speed setting, e.g. speed 2 gives 360
     * degrees in 4000 ms. getAnimSpeed() must return 0..3, else the lookup in init() throws.
     */
    private static final int[] TURN_MS = {16000, 8000, 4000, 2000};
    private ValueAnimator mAnimator;

    public NeonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // starts the hue cycle afresh with the current settings
    public void init() {
        // Cancels any cycle already running, so repeated calls never leave two animators setting
        // the filter.
        stop();
        PreferencesHelper pref = PreferencesHelper.getInstance(getContext());
        // With auto colour off the view keeps no animator and shows its plain colours.
        if (!pref.isAutoColor()) return;
        mAnimator = ValueAnimator.ofFloat(0f, 360f);
        mAnimator.setDuration(TURN_MS[pref.getAnimSpeed()]);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setColorFilter(new ColorMatrixColorFilter(hueMatrix((Float) animation.getAnimatedValue())));
            }
        });
        mAnimator.start();
    }

    // goes on from where pause() left the colours
    public void resume() {
        if (mAnimator != null) {
            mAnimator.resume();
        } else {
            // With no animator (never started, or stopped) this starts afresh and rereads the
            // settings.
            init();
        }
    }

    public void pause() {
        if (mAnimator != null) mAnimator.pause();
    }

    // ends the cycle and shows the image's own colours
    public void stop() {
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = null;
        clearColorFilter();
    }

    // a removed lock screen is not kept turning
    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    // a turn of the chroma plane of YUV by the given degrees leaves the brightness as it is
    static ColorMatrix hueMatrix(float degrees) {
        ColorMatrix matrix = new ColorMatrix();
        // The order matters: RGB to YUV, a turn about axis 0 (Y in YUV, so only U and V move),
        // then back to RGB.
        matrix.setRGB2YUV();
        ColorMatrix step = new ColorMatrix();
        step.setRotate(0, degrees);
        matrix.postConcat(step);
        step.setYUV2RGB();
        matrix.postConcat(step);
        return matrix;
    }
}
