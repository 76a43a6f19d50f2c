/*
 * Shows the entries of Images.images as ViewPager pages, opens on the page whose index is the
 * stored background id, and on the button press writes the current page index back as the new id
 * and closes. Page index and background id are the same number, so both must lie within
 * Images.images.
 */
package com.jalrilio.neon3d.neon;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalrilio.neon3d.neon.common.ParallaxEffectTransformer;
import com.jalrilio.neon3d.neon.common.PreferencesHelper;

/**
 * Pages through the built-in wallpapers; the button stores the one shown and closes.
 */
public class WallpaperActivity extends Activity {
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);
        pager = findViewById(R.id.wallpaper_pager);
        // The transformer is handed the id of the ImageView that every page layout holds.
        pager.setPageTransformer(false, new ParallaxEffectTransformer(R.id.wallpaper_image));
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // One page per entry, so positions run from 0 to length - 1.
                return Images.images.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is inflated fresh and added by hand. The view itself is returned as
                // the key, which is why isViewFromObject compares by identity and destroyItem can
                // cast and remove it.
                View view = LayoutInflater.from(WallpaperActivity.this)
                        .inflate(R.layout.item_wallpaper, container, false);
                ((ImageView) view.findViewById(R.id.wallpaper_image)).setImageResource(Images.images[position]);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Runs after setAdapter so that there are pages to move to.
        pager.setCurrentItem(PreferencesHelper.getInstance(this).getBgId());
        findViewById(R.id.btn_set_wallpaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesHelper.getInstance(WallpaperActivity.this).setBgId(pager.getCurrentItem());
                finish();
            }
        });
    }
}
