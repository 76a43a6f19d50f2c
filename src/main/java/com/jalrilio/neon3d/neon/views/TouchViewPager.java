/*
 * A ViewPager whose swiping can be switched off. When paging is disabled, it neither intercepts
 * nor handles touch events, so the pages stay put until paging is enabled again.
 */
package com.jalrilio.neon3d.neon.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class TouchViewPager extends ViewPager {
    private boolean enableTouch = true;
    public TouchViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchViewPager(@NonNull Context context) {
        super(context);
    }
    public void setPagingEnabled(boolean enableTouch) {
        this.enableTouch = enableTouch;
        postInvalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the touch to child views, so the pager never starts a drag.
        if(!enableTouch) return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!enableTouch) return false;
        return super.onTouchEvent(ev);
    }
}
