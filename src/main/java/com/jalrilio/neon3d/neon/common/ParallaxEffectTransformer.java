/*
 * Gives ViewPager pages a parallax scroll: while a page is within one page width of centre, a
 * chosen child view slides against the scroll, and the whole page shrinks by the border unless it
 * is exactly centred.
 */
package com.jalrilio.neon3d.neon.common;

import android.os.Build;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

public class ParallaxEffectTransformer implements ViewPager.PageTransformer {
    /**
     * Pixels taken off the page width when scaling; at the default of 0, off-centre pages keep a
     * scale of 1.
     */
    private int border = 0;
    private float speed = 0.2f;
    private int id;
    public ParallaxEffectTransformer(int id){
        this.id = id;
    }
    /**
     * ViewPager passes 0 for the centred page and -1 or 1 for a page one width to either side.
     * With speed 0.2, a 1000 px child at 0.5 moves by -100 px; a border of 40 on a 1000 px page
     * gives a scale of 0.96. Pages at or beyond ±1 are left as they are.
     */
    public void transformPage(View view, float position) {
        View parallaxView = view.findViewById(id);
        if (parallaxView != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            if (position > -1 && position < 1) {
                parallaxView.setTranslationX(-(parallaxView.getWidth() * position * speed));
                float scaleFactor = ((float) view.getWidth() - border) / (float) view.getWidth();
                if (position == 0) {
                    view.setScaleX(1);
                    view.setScaleY(1);
                } else {
                    view.setScaleX(scaleFactor);
                    view.setScaleY(scaleFactor);
                }
            }
        } else if (parallaxView != null) {
            if (position > -1 && position < 1) {
                ViewCompat.setTranslationX(parallaxView, -(parallaxView.getWidth() * position * speed));
                float scaleFactor = ((float) view.getWidth() - border) / (float) view.getWidth();
                if (position == 0) {
                    ViewCompat.setScaleX(view, 1);
                    ViewCompat.setScaleY(view, 1);
                } else {
                    ViewCompat.setScaleY(view, scaleFactor);
                    ViewCompat.setScaleX(view, scaleFactor);
                }
            }
        }
    }

    public void setBorder(int border) {
        this.border = border;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
