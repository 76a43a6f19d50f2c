/*
 * Plain stand-in for the AppNext ad SDK's banner view, which is not rebuilt (no registry here
 * serves it): an empty FrameLayout that loads nothing and shows nothing.
 */
package com.appnext.banners;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    public BannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
    }

    public void setBannerSize(BannerSize size) {
    }

    public void loadAd(BannerAdRequest request) {
    }
}
