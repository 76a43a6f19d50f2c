/*
 * Serves a fixed array of ready-made views as ViewPager pages, adding each one to the container
 * when its page is instantiated and removing it when the page is destroyed.
 */
package com.jalrilio.neon3d.neon.lockscreen;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/** The lock screen's pages: secret (or empty), clock, empty. */
public class LockerPagerAdapter extends PagerAdapter {
    /**
     * The same view objects are reused for every pass, so each must have no parent when its page
     * is instantiated, since adding an attached view throws.
     */
    private View[] views;

    public LockerPagerAdapter(View[] views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        container.addView(views[position]);
        return views[position];
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
