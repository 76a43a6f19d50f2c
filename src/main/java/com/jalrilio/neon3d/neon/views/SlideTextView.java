/*
 * Animates a highlight across the text. setStart creates or drops a repeating ValueAnimator whose
 * every frame only calls invalidate. onDraw reads the animator's current value and shifts a lazily
 * built gradient shader by that amount. The shader depends on the width and the text colour, so it
 * is rebuilt on the first draw after setStart or a size change. Attach and detach start and cancel
 * that same animator, so the shine begins again from the left when the view returns to a window.
 */
package com.jalrilio.neon3d.neon.views;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The "slide to unlock" text: while started, a bright band of the text colour runs across the
 * dimmed text, again and again.
 */
@SuppressLint("AppCompatCustomView")
public class SlideTextView extends TextView {
    private ValueAnimator mAnimator;
    private LinearGradient mShine;
    private final Matrix mMatrix = new Matrix();

    public SlideTextView(Context context) {
        super(context);
    }

    public SlideTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStart(boolean start) {
        // Whatever the argument, the old animator, shader and paint shader are dropped first. So
        // setStart(false) leaves plain text, and calling setStart(true) twice never leaves two
        // animators running.
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = null;
        mShine = null;
        getPaint().setShader(null);
        if (start) {
            // offset of the band as a share of the width: from just left of the text to its end
            mAnimator = ValueAnimator.ofFloat(-0.4f, 1f);
            mAnimator.setDuration(2000);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    invalidate();
                }
            });
            mAnimator.start();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAnimator != null && getWidth() > 0) {
            if (mShine == null) {
                int color = getCurrentTextColor();
                // The band's edges keep the text colour at a third of its alpha; for opaque text,
                // 255 / 3 gives 85.
                int dim = Color.argb(Color.alpha(color) / 3, Color.red(color), Color.green(color), Color.blue(color));
                // The gradient spans 40% of the width and CLAMP repeats its dim end colours, so
                // all text outside the band is drawn dim; on a 500 px view the band is 200 px
                // wide.
                mShine = new LinearGradient(0, 0, getWidth() * 0.4f, 0,
                        new int[]{dim, color, dim}, null, Shader.TileMode.CLAMP);
            }
            // At -0.4 the band ends right at the left edge, and at 1 it starts at the right edge;
            // with a width of 500 the offset runs from -200 to 500 px.
            mMatrix.setTranslate((Float) mAnimator.getAnimatedValue() * getWidth(), 0);
            mShine.setLocalMatrix(mMatrix);
            getPaint().setShader(mShine);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forces the next draw to build the band again for the new width.
        mShine = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAnimator != null) mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // a running animator would keep a removed lock screen alive
        if (mAnimator != null) mAnimator.cancel();
        super.onDetachedFromWindow();
    }
}
