/*
 * Stand-in for an ad network: no ad service is reached. It is made with whether it has ads to
 * give (fill), answers a load later on the main looper as an ad SDK's callback does, and keeps
 * which locations have an ad or a reward video ready.
 */
package com.synotor.wmads.networks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate;
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate;

import java.util.HashSet;
import java.util.Set;

public class WMSampleAd extends WMSuperAd {

    private static final String TAG = "WMSampleAd";

    private final boolean fill;
    private final Set<WMAdsLocation> loadedAds = new HashSet<WMAdsLocation>();
    private final Set<WMAdsLocation> cachedVideos = new HashSet<WMAdsLocation>();
    private WMAdsLocation shownAd;

    public WMSampleAd(boolean fill) {
        this.fill = fill;
    }

    @Override
    public boolean isLoaded(WMAdsLocation ads_location) {
        return loadedAds.contains(ads_location);
    }

    @Override
    public boolean loadFullScreenAds(Context context, final WMAdsLocation ads_location) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    loadedAds.add(ads_location);
                    sendEvent(WMAdsAnalyticsNotifications.Load, null, false);
                } else {
                    sendEvent(WMAdsAnalyticsNotifications.Error, "no fill", false);
                    loadAnotherAd(ads_location);
                }
            }
        });
        return true;
    }

    @Override
    public boolean showFullScreenAdsWithDelegate(IWMFullScreenAdDelegate delegate, WMAdsLocation ads_location) {
        if (!loadedAds.remove(ads_location)) return false;
        shownAd = ads_location;
        sendEvent(WMAdsAnalyticsNotifications.Show, null, false);
        return true;
    }

    @Override
    public boolean showRewardVideoWithDelegate(IWMRewardVideoDelegate delegate, WMAdsLocation ads_location) {
        if (!cachedVideos.remove(ads_location)) return false;
        sendEvent(WMAdsAnalyticsNotifications.Show, null, true);
        return true;
    }

    @Override
    public boolean checkRewardVideo(WMAdsLocation ads_location) {
        if (fill) cacheRewardVideo(ads_location);
        return cachedVideos.contains(ads_location);
    }

    @Override
    public void cacheRewardVideo(WMAdsLocation ads_location) {
        cachedVideos.add(ads_location);
    }

    @Override
    public void onCreate(Activity activity) {
        Log.i(TAG, "onCreate");
    }

    @Override
    public void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    @Override
    public void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    @Override
    public void onStart(Activity activity) {
        Log.i(TAG, "onStart");
    }

    @Override
    public void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    @Override
    public void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
    }

    @Override
    public boolean onBackPressed() {
        if (shownAd == null) return false;
        WMAdsLocation closedAd = shownAd;
        shownAd = null;
        shouldLoadAnother(closedAd, true);
        return true;
    }
}
