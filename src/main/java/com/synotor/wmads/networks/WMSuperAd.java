/*
 * Base class for ad network adapters. Subclasses implement per-location loading, checking and
 * showing of fullscreen and reward video ads, plus activity lifecycle hooks. Shared helpers send
 * analytics events tagged with the concrete subclass name, take the context from the manager, and
 * hand control back to the manager to try another network. In automatic mode that handoff goes
 * through shouldLoadAnother, otherwise through the manager's manual fallback.
 */
package com.synotor.wmads.networks;

import android.app.Activity;
import android.content.Context;

import com.synotor.wmads.WMAdManager;
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate;
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate;
import com.synotor.wmanalytics.WMAnalyticsManager;

public abstract class WMSuperAd {

    public static enum WMAdsLocation {
        VideoDefault,
        VideoHome,
        FullScreenDefault,
        FullScreenHome
    }

    public static enum WMAdsAnalyticsNotifications {
        Load,
        Show,
        Click,
        Error;

        /**
         * Returns the word used to start the analytics label.
         */
        public String getValue(){
            String result;
            switch (this){
                case Load:
                    result = "Load";
                    break;
                case Show:
                    result = "Show";
                    break;
                case Click:
                    result = "Click";
                    break;
                case Error:
                    result = "Error";
                    break;
                default:
                    result = "Unknown";
                    break;
            }

            return result;
        }

    }

    //Analytics
    public void sendEvent(WMAdsAnalyticsNotifications wmAdsAnalyticsNotifications, String description, boolean isVideo) {
        // With Error and description "timeout" the label becomes "Error timeout"; a null
        // description leaves just "Error".
        StringBuilder label = new StringBuilder(wmAdsAnalyticsNotifications.getValue());
        if (description != null) {
            label.append(" ").append(description);
        }
        // The action uses the runtime subclass name, so a subclass named NetA sending a video
        // event reports "NetA - Reward" under category "ADS".
        WMAnalyticsManager.sendEvent("ADS", this.getClass().getSimpleName() + " - " + (isVideo ? "Reward" : "Fullscreen"), label.toString());
    }

    public abstract boolean isLoaded(final WMAdsLocation ads_location);

    public abstract boolean loadFullScreenAds(final Context context, WMAdsLocation ads_location);

    public abstract boolean showFullScreenAdsWithDelegate(IWMFullScreenAdDelegate delegate, WMAdsLocation ads_location);

    public abstract boolean showRewardVideoWithDelegate(IWMRewardVideoDelegate delegate, WMAdsLocation ads_location);

    public abstract boolean checkRewardVideo(WMAdsLocation ads_location);

    public abstract void cacheRewardVideo(WMAdsLocation ads_location);

    public abstract void onCreate(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onStart(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract boolean onBackPressed();

    /**
     * Comes from the manager's static state, not from any activity passed to the lifecycle hooks.
     */
    protected Context getContext() {
        return WMAdManager.getContext();
    }

    // In automatic mode, asks the manager to load the next network; a failure is passed on as the flag
    protected void shouldLoadAnother(final WMAdsLocation ads_location, boolean shouldLoad){
        if (WMAdManager.isAutomaticMode()) {
            // The flag is inverted, so shouldLoad false sends true; outside automatic mode the
            // call does nothing.
            WMAdManager.loadAnotherAutomaticFullScreenNetwork(ads_location, !shouldLoad);
        }
    }

    /**
     * In automatic mode this sends true to the manager via shouldLoadAnother.
     */
    protected void loadAnotherAd(final WMAdsLocation ads_location) {
        if (WMAdManager.isAutomaticMode()) {
            shouldLoadAnother(ads_location, false);
        } else {
            WMAdManager.loadAnotherFullScreenNetwork(ads_location);
        }
    }
}
