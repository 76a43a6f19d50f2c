/*
 * Plain stand-in for the AppNext ad SDK's rewarded video, which is not rebuilt (no registry
 * here serves it): it loads nothing and is never loaded, so AdContainer's rotation moves on.
 */
package com.appnext.ads.fullscreen;

import android.content.Context;

public class RewardedVideo {

    public RewardedVideo(Context context, String placementId) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void showAd() {
    }
}
