/*
 * Plain stand-in for the AppBrain ad SDK's ad service, which is not rebuilt (no registry here
 * serves it): the one call AdContainer makes.
 */
package com.appbrain;

import android.app.Activity;

public interface AdService {

    /** True when an interstitial was shown. */
    boolean showInterstitial(Activity activity);
}
