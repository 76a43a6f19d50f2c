/*
 * Plain stand-in for the AppBrain ad SDK, which is not rebuilt (no registry here serves it):
 * init does nothing and getAds() gives an AdService that never shows an interstitial.
 */
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public class AppBrain {

    private static final AdService ADS = new AdService() {
        @Override
        public boolean showInterstitial(Activity activity) {
            return false;
        }
    };

    private AppBrain() {
    }

    public static void init(Context context) {
    }

    public static AdService getAds() {
        return ADS;
    }
}
