/*
 * Plain stand-in for the StartApp ad SDK's interstitial, which is not rebuilt (no registry here
 * serves it): it loads nothing and never shows an ad, so AdContainer's rotation moves on.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {

    public enum AdMode {
        VIDEO
    }

    public StartAppAd(Context context) {
    }

    public void loadAd() {
    }

    public void loadAd(AdMode mode) {
    }

    /** No ad is ever loaded, so none shows. */
    public boolean showAd() {
        return false;
    }
}
