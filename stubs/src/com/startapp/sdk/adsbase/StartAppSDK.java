/*
 * Plain stand-in for the StartApp ad SDK, which is not rebuilt (no registry here serves it):
 * init does nothing, so no ads are ever loaded.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {

    private StartAppSDK() {
    }

    public static void init(Context context, String appId, boolean returnAdsEnabled) {
    }
}
