/*
 * Builds a one-shot frame animation from the 51 drawables lock_frame_1 to lock_frame_51, at 30 ms
 * per frame, played in ascending order or, when isReverse is true, descending.
 */
package com.jalrilio.neon3d.neon.common;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class ReverseAnimationDrawable extends AnimationDrawable
{

    public ReverseAnimationDrawable(Context context, boolean isReverse)
    {
        if (isReverse)
        {
            // i runs from 50 down to 0, so the frames go from lock_frame_51 to lock_frame_1.
            for (int i = 50; i >= 0; i--)
            {
                addFrame(getDrawableFrame(context, i), 30);
            }
        }
        else
        {
            for (int i = 0; i < 51; i++)
            {
                addFrame(getDrawableFrame(context, i), 30);
            }
        }
        setOneShot(true);
        setVisible(true, true);
    }

    private Drawable getDrawableFrame(Context context, int pos)
    {
        // The drawable is looked up by name at run time, and pos 0 maps to lock_frame_1.
        return ContextCompat.getDrawable(context, context.getResources().getIdentifier("lock_frame_" + (pos + 1), "drawable", context.getPackageName()));
    }

}
