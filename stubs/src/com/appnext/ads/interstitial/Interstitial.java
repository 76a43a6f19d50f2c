/*
 * Plain stand-in for the AppNext ad SDK's interstitial, which is not rebuilt (no registry here serves
 * it): it loads nothing and is never loaded, so AdContainer's rotation moves on.
 */
package com.appnext.ads.interstitial;

import android.content.Context;

public class Interstitial {

    public Interstitial(Context context, String placementId) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void showAd() {
    }
}
