package com.jalrilio.neon3d.neon.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.jalrilio.neon3d.neon.AdContainer;

/**
 * The home screen's ad slot: holds an AppNext banner and asks it for a new ad on each reload.
 */
public class AppNextBanner extends FrameLayout {
    private BannerView banner;

    public AppNextBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The banner view is made and added only on the first reload. Later calls reuse it and only
     * ask it for a fresh ad.
     */
    public void reload() {
        if (banner == null) {
            banner = new BannerView(getContext());
            banner.setPlacementId(AdContainer.APPNEXT_PLACENTMENT);
            banner.setBannerSize(BannerSize.BANNER);
            addView(banner);
        }
        banner.loadAd(new BannerAdRequest());
    }
}
