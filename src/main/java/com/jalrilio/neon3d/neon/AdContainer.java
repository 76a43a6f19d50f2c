/*
 * Rotates full-screen ads among three ad networks through one static singleton. init loads the
 * StartApp ad and, on API 21 and up, the Appnext interstitial and rewarded video. Each show helper
 * reloads its ad right after showing it, so the next turn has one ready. showAds advances a shared
 * counter, picks a network by counter modulo MAX, and falls back to the rewarded video and then
 * AppBrain when the chosen one has nothing loaded. shouldShowAd throttles how often that happens.
 */
package com.jalrilio.neon3d.neon;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.appbrain.AppBrain;
import com.appnext.ads.fullscreen.RewardedVideo;
import com.appnext.ads.interstitial.Interstitial;
import com.startapp.sdk.adsbase.StartAppAd;

public class AdContainer {
    private static final AdContainer _instance = new AdContainer();
    private static int index = 0;
    /**
     * Calls to shouldShowAd since the last ad that was actually shown.
     */
    private static int showAdIndex = 0;
    private StartAppAd startAppAd;
    private Interstitial interstitial;
    private RewardedVideo rewardedVideo;
    public static int MAX = 2;
    public static final String APPNEXT_PLACENTMENT = "YOUR_APPNEXT_PLACEMENT_ID";
    public static final String STARTAPPID = "YOUR_STARTAPP_APP_ID";

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MAX = 5;
            index = 2;
        }
    }

    private AdContainer(){
    }

    private void initApp(final Activity ctx){
        // A repeated init keeps the existing ad objects, though index is still reset to 0.
        if(startAppAd!=null)return;
        startAppAd = new StartAppAd(ctx);
        startAppAd.loadAd();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            interstitial = new Interstitial(ctx, APPNEXT_PLACENTMENT);
            interstitial.loadAd();
            rewardedVideo = new RewardedVideo(ctx, APPNEXT_PLACENTMENT);
            rewardedVideo.loadAd();
        }
    }

    public static void init(final Activity ctx){
        AppBrain.init(ctx);
        _instance.initApp(ctx);
        index = 0;
    }

    /**
     * Trace with MAX 5 after init: turn 1 tries StartApp, turn 3 the interstitial, turns 2 and 4
     * go straight to the fallbacks, and turn 5 (5 % 5 == 0) tries AppBrain only. The fallback
     * order is rewarded video, then AppBrain. Returns whether anything was shown.
     */
    private static boolean showAds(final Activity ctx){
        if(_instance==null)return false;
        index++;
        if(index%MAX==0){
            return _instance.showAppBrain(ctx);
        }else{
            if(index%MAX==1 && _instance.showStartApp())return true;
            if(index%MAX==3 && _instance.showInterstitial())return true;
            if(_instance.showRewardView())return true;
            return _instance.showAppBrain(ctx);
        }
    }

    public static void showAd(final Activity ctx){
        if(showAds(ctx)){
            showAdIndex = 0;
        }
    }

    /**
     * The counter must exceed 5, so the sixth call tries an ad. It resets only when an ad shows,
     * so each later call keeps trying until one does.
     */
    public static void shouldShowAd(Activity ctx){
        showAdIndex ++;
        if(showAdIndex>5){
            showAd(ctx);
        }
    }

    private boolean showStartApp(){
        if(startAppAd!=null){
            if(startAppAd.showAd()){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // After a StartApp ad is shown, the next one is loaded in video mode on API 21
                    // and up.
                    startAppAd.loadAd(StartAppAd.AdMode.VIDEO);
                }else {
                    startAppAd.loadAd();
                }
                return true;
            }
        }
        return false;
    }

    private boolean showRewardView(){
        if(rewardedVideo!=null){
            if(rewardedVideo.isAdLoaded()){
                rewardedVideo.showAd();
                rewardedVideo.loadAd();
                return true;
            }
        }
        return false;
    }

    private boolean showInterstitial(){
        if(interstitial!=null){
            if(interstitial.isAdLoaded()){
                interstitial.showAd();
                interstitial.loadAd();
                return true;
            }
        }
        return false;
    }

    private boolean showAppBrain(final Activity ctx){
        if(ctx!=null){
            return AppBrain.getAds().showInterstitial(ctx);
        }
        return false;
    }
    public static boolean isNetworkAvailable(Context mContext) {
        if (mContext == null) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // API 21 and up walks every Network, and older versions read the NetworkInfo array. Either
        // way the first entry in CONNECTED state returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = cm.getAllNetworks();
            NetworkInfo networkInfo;
            for (Network mNetwork : networks) {
                networkInfo = cm.getNetworkInfo(mNetwork);
                if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        } else {
            if (cm != null) {
                NetworkInfo[] info = cm.getAllNetworkInfo();
                if (info != null) {
                    for (NetworkInfo anInfo : info) {
                        if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
