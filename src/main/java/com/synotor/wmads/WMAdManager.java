package com.synotor.wmads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate;
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate;
import com.synotor.wmads.networks.WMSuperAd;
import com.synotor.wmads.networks.WMSuperAd.WMAdsLocation;
import com.synotor.wmads.utils.WMTestConnection;
import com.synotor.wmanalytics.WMAnalyticsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * OO interface for using all the ad networks defined by SynoTor, based on a configuration set by the developer.
 * The class itself is a singleton, and provides user with access to load ad events and change configurations.
 * The class methods do NOT reflect native android hooks, they should be called manually from synotor-related Activities.
 * 
 */

public class WMAdManager {


    //fullScreenNetworks are the networks available for FullScreen ads
	/**
	 * The networks available for FullScreen ads
	 */
    public static ArrayList<WMSuperAd> fullScreenNetworks = new ArrayList<WMSuperAd>();
    //rewardVideosNetworks are the networks available for RewardVideos ads
	/**
	 * The networks available for RewardVideos ads
	 */
    public static ArrayList<WMSuperAd> rewardVideosNetworks = new ArrayList<WMSuperAd>();

	/**
	 * Created eagerly. The static methods keep their state in this instance's fields.
	 */
	private static WMAdManager _instance = new WMAdManager();

	boolean awaitingNetworkChange = false;// set while waiting for connectivity to return
	boolean isWaitingFullScreen = false;
	int fullScreenCount = 0;
	int rewardVideoCount = 0;
	WMSuperAd currentFullScreenAd;
	WMSuperAd currentRewardVideoAd;
	ArrayList<WMSuperAd> fullScreenErrors;
	WMAdsLocation lastLocation;
	
    public static boolean isPremium = false;
    public static boolean fullScreenRandomOrder = false;
    public static boolean rewardVideosRandomOrder = false;

	
	private static boolean fullScreenAutomaticMode = false;
	private static long TIME_BETWEEN_RETRIES = 3000;
	/**
	 * 2 * 60 * 1000 = 120000 ms between shown ads, unless setMode replaces it.
	 */
	private static int SHOW_ADS_EVERY_X_MILISECONDS = 2 * 60 * 1000; // two minutes
	
	/**
	 * Seeded with the current time; used only to pick a random network index.
	 */
	Random random = new Random(System.currentTimeMillis());
	
    private static int randomNumberTo(int number) {
        return _instance.random.nextInt(number);
    }
	
	private static boolean hasRegisteredReceiver = false;
	
	
    private static final String PREF_TIME_SINCE_LAST_LOAD = "com.synotor.ads.time_since_last_load";

	
	/**
	 * Set's the mode of the full screen interstitials. True means it loads automatically once ready. 
	 * @param context The context to activate the ads with
	 * @param isAutomatic Whether or not should the interstitials be in automatic mode
	 */
	public static void setMode(Context context, boolean isAutomatic) {
		// Uses the current retry and interval values and never loads immediately.
		setMode(context, isAutomatic, TIME_BETWEEN_RETRIES, SHOW_ADS_EVERY_X_MILISECONDS, false);
	}	

	/**
	 * Set's the mode of the full screen interstitials. True means it loads automatically once ready. 
	 * @param context The context to activate the ads with
	 * @param isAutomatic Whether or not should the interstitials be in automatic mode
	 * @param retryInterval The time to wait before retrying to load an add
	 */
	public static void setMode(Context context, boolean isAutomatic, long retryInterval, int showAdsEveryXMiliseconds, boolean loadImmediately) {
		fullScreenAutomaticMode = isAutomatic;
		// These are static, so every later load and retry uses the new values.
		TIME_BETWEEN_RETRIES = retryInterval;
		SHOW_ADS_EVERY_X_MILISECONDS = showAdsEveryXMiliseconds;
		if (fullScreenAutomaticMode && loadImmediately) {
			loadFullScreenAds(context, WMAdsLocation.FullScreenDefault);
		}
	}
	
	/**
	 * Returns if the full screen interstitials are in automatic mode. 
	 * @return true/false - is or isn't in auto mode.
	 */
	public static boolean isAutomaticMode(){
		return fullScreenAutomaticMode;
	}
	
	
	private static Context _appContext;
	
	/**
	 * Returns the application context.
	 * @return The app context
	 */
	public static Context getContext(){
		return _appContext;
	}

	/**
	 * Start loading ads on the predefined ad networks.
	 * @param context The current working activity. 
	 * @param location The ad location.
	 * @return true/false ads were loaded from the list of ad networks available in  fullScreenNetworks field of the class. 
	 */
	public static boolean loadFullScreenAds(Context context, WMAdsLocation location){
		// With no networks configured, the result is just the premium flag, so premium users still
		// see success.
		if (fullScreenNetworks ==null || fullScreenNetworks.size() == 0 ) return isPremium;

		if(location == null ) location = WMAdsLocation.FullScreenDefault;
		
	    // Loading an ad
		return isPremium || _instance.loadFullScreenAdsAtPosition(
				context,location, 
				(fullScreenRandomOrder)? 
				randomNumberTo(fullScreenNetworks.size()):
				_instance.fullScreenCount % fullScreenNetworks.size());


	}

    /** check if we should show an ad 
     *
     * @param context
     * @param location
     * @return true/false, whether we should try showing an add or not
     */
    public static boolean shouldShowAd(Context context, WMAdsLocation location) {
        if (location == null) {
            location = WMAdsLocation.FullScreenDefault;
        }

        // check time since last ad
        long timeSinceAdLoad = PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_TIME_SINCE_LAST_LOAD, 0);
        Calendar today = Calendar.getInstance();
        Calendar adLoadCal = Calendar.getInstance();
        adLoadCal.setTimeInMillis(timeSinceAdLoad);
        adLoadCal.add(Calendar.MILLISECOND, SHOW_ADS_EVERY_X_MILISECONDS);

        // Uses <= so an ad is allowed exactly at the interval. For example, with the last show at
        // T and the default interval, the earliest is T + 120000 ms. It also requires the current
        // network to report a loaded ad for this location.
        return (adLoadCal.getTimeInMillis() <= today.getTimeInMillis()) &&
                _instance.currentFullScreenAd != null &&
                _instance.currentFullScreenAd.isLoaded(location);

    }
	
	private boolean loadFullScreenAdsAtPosition(Context context, WMAdsLocation location, int index){
		if (fullScreenNetworks ==null || fullScreenNetworks.size() == 0 ) return false;
		
		if(location == null ) location = WMAdsLocation.FullScreenDefault;
		
		if(WMTestConnection.test(context)){
			currentFullScreenAd = fullScreenNetworks.get(index);
			return currentFullScreenAd.loadFullScreenAds(context, location);
		}
		else{
			// Offline, so the load is deferred. The connectivity receiver reloads once the network
			// returns.
			isWaitingFullScreen = true;
			lastLocation = location;
			startNetworkObserver(context);
			return false;
		}

	}

	/**
	 * Shows the full screen ad of the current ad network.
	 * @param delegate A delegate, which will be used by all ad networks if necessary.
	 * @param location The ad location.
	 * @return true if an ad was shown and false if no ads were loaded by any ad network.
	 */
	public static boolean showFullScreenAdsWithDelegate(IWMFullScreenAdDelegate delegate, WMAdsLocation location){
		// Premium users get true without any ad being shown.
		if (isPremium) {
			return true;
		} else if (_instance == null || _instance.currentFullScreenAd == null)
			return false;

		if (location == null)
			location = WMAdsLocation.FullScreenDefault;
		
		_instance.isWaitingFullScreen = false;
		// Advanced before showing, so the next round-robin load picks the next network whether or
		// not this show succeeds.
		_instance.fullScreenCount++;
		// Each show starts a fresh failover list, so networks that failed earlier become eligible
		// again.
		_instance.fullScreenErrors = new ArrayList<WMSuperAd>();
		boolean success = _instance.currentFullScreenAd
				.showFullScreenAdsWithDelegate(delegate, location);

        // The timestamp is written only after a successful show, using the delegate's activity for
        // preferences.
        if (success) {
            // update last ad time, if we've really loaded
            PreferenceManager.getDefaultSharedPreferences(delegate.getActivity())
                    .edit().putLong(PREF_TIME_SINCE_LAST_LOAD, System.currentTimeMillis()).commit();
        }

		return success;
	}

	/**
	 * Loads the next ad network on the list
	 * @param location The ad location.
	 */
	public static void loadAnotherFullScreenNetwork(WMAdsLocation location) {

		if (fullScreenNetworks == null || fullScreenNetworks.size() == 0)
			return;

		if (location == null)
			location = WMAdsLocation.FullScreenDefault;

		if (_instance.fullScreenErrors == null)
			_instance.fullScreenErrors = new ArrayList<WMSuperAd>();

		_instance.fullScreenErrors.add(_instance.currentFullScreenAd);

		// Tries each network at most once, skipping those in fullScreenErrors. With 3 networks and
		// a count of 4 (index 1) failing, index 2 is tried next at a count of 5.
		for (int i = 0; i < fullScreenNetworks.size(); i++) {

			_instance.fullScreenCount++;
			_instance.currentFullScreenAd = fullScreenNetworks
					.get(_instance.fullScreenCount % fullScreenNetworks.size());
			if (!_instance.fullScreenErrors
					.contains(_instance.currentFullScreenAd)) {
				_instance.loadFullScreenAdsAtPosition(_appContext, location,
						_instance.fullScreenCount % fullScreenNetworks.size());
				break;
			}
		}

		// Sent only when every configured network has been recorded as failed since the last show.
		if (_instance.fullScreenErrors.size() == fullScreenNetworks.size()) {
		    WMAnalyticsManager.sendEvent("ADS", "All Network Fail", "-");
		}

	}

	/**
	 * Loads the next ad on an automatic mode
	 * @param location The ad location.
	 */
	public static void loadAnotherAutomaticFullScreenNetwork(final WMAdsLocation location, boolean shouldIncrement) {

		if (fullScreenNetworks == null || fullScreenNetworks.size() == 0)
			return;

		final WMAdsLocation adLocation = (location == null)? WMAdsLocation.FullScreenDefault : location;

		if (shouldIncrement)
			_instance.fullScreenCount++;


		for (int i = 0; i < fullScreenNetworks.size(); i++) {
			// Updated here as well as in loadFullScreenAdsAtPosition, which only sets it when
			// online.
			_instance.currentFullScreenAd = fullScreenNetworks.get(_instance.fullScreenCount % fullScreenNetworks.size());
			// A false return (including when offline) advances to the next network. After n
			// failures the count has moved n steps, which is back to the same index modulo n.
			if (_instance.loadFullScreenAdsAtPosition(_appContext, adLocation, _instance.fullScreenCount % fullScreenNetworks.size())){
				return;
			}
			_instance.fullScreenCount++;
		}


		// no network could load, retry later
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Passes false because the failed pass already moved the count a full cycle, so
				// the retry starts from the same network the last pass began with.
				loadAnotherAutomaticFullScreenNetwork(adLocation, false);
			}
		}, TIME_BETWEEN_RETRIES);
	}

	public static boolean checkRewardVideoForZone(WMAdsLocation location) {

		if (rewardVideosNetworks == null || rewardVideosNetworks.size() == 0)
			return false;

		if (location == null)
			location = WMAdsLocation.VideoDefault;

		// Starts at a random network or the round-robin position. Only if that has no video does
		// the full scan below run.
		boolean hasVideo = checkRewardVideoAtPosition(
				location,
				(rewardVideosRandomOrder)? 
				randomNumberTo(rewardVideosNetworks.size()): 
				_instance.rewardVideoCount % rewardVideosNetworks.size());

		if (!hasVideo) {
			int firstCount = _instance.rewardVideoCount;
			// Walks the ring once, starting from rewardVideoCount. With 3 networks and a count of
			// 5, it checks indexes 2, 0, 1 and stops at a count of 8 if none has a video. On
			// success the count stays on the network that answered.
			do {
				hasVideo = checkRewardVideoAtPosition(
						location,
						_instance.rewardVideoCount % rewardVideosNetworks.size());
				if (hasVideo)
					break;

				_instance.rewardVideoCount++;

			} while (firstCount % rewardVideosNetworks.size() != _instance.rewardVideoCount
					% rewardVideosNetworks.size());
		}

		if (!hasVideo) {
			// Update analytics
            WMAnalyticsManager.sendEvent("ADS", "User click, but no reward videos", "-");
		}

		return hasVideo;
	}

	public static boolean showRewardVideoWithDelegate(IWMRewardVideoDelegate delegate, WMAdsLocation location) {
		if (_instance == null || _instance.currentRewardVideoAd == null)
			return false;

		if (location == null)
			location = WMAdsLocation.VideoDefault;

		// Advanced after choosing, so the next check starts from the following network.
		_instance.rewardVideoCount++;
		return _instance.currentRewardVideoAd.showRewardVideoWithDelegate(
				delegate, location);
	}

	private static boolean checkRewardVideoAtPosition(WMAdsLocation location, int index) {
		if (rewardVideosNetworks == null || rewardVideosNetworks.size() == 0)
			return false;

		if (location == null)
			location = WMAdsLocation.VideoDefault;

		// Set before checking, so after a failed scan currentRewardVideoAd is the last network
		// tried, not null.
		_instance.currentRewardVideoAd = rewardVideosNetworks.get(index);
		return _instance.currentRewardVideoAd.checkRewardVideo(location);
	}

	private static void startNetworkObserver(final Context context) {
		// Returns early until onResume or onStart has set _appContext, and while an earlier wait
		// is still pending.
		if (_instance.awaitingNetworkChange || context == null
				|| _appContext == null)
			return;

		_instance.awaitingNetworkChange = true;

		// The receiver is registered only once per process, on the application context, which
		// outlives the Activity that passed it here.
		if (!hasRegisteredReceiver) {
			context.getApplicationContext().registerReceiver(mNetworkStateReceiver,
					new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			hasRegisteredReceiver = true;
		}

	}

	private static final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Context pContext = context;
			if (pContext == null)
				pContext = _appContext;

			// Acts only on a change that restores connectivity while a load is pending. The flag
			// is cleared so later broadcasts do nothing.
			if (WMTestConnection.test(pContext)
					&& _instance.awaitingNetworkChange) {
				_instance.awaitingNetworkChange = false;
				if (fullScreenAutomaticMode || _instance.isWaitingFullScreen) {
					// loadFullScreenAds substitutes FullScreenDefault when lastLocation is null.
					loadFullScreenAds(pContext, _instance.lastLocation);
				}
			}
		}
	};

	/**
	 * Sends the onCreate event to the ads networks, call it when your activity is created.
	 * @param activity The current working activity.
	 */
	public static void onCreate(Activity activity) {

		if (fullScreenNetworks != null && fullScreenNetworks.size() > 0) {
			for (WMSuperAd superAd : fullScreenNetworks) {
				superAd.onCreate(activity);
			}
		}

		if (rewardVideosNetworks != null && rewardVideosNetworks.size() > 0) {
			for (WMSuperAd superAd : rewardVideosNetworks) {
				superAd.onCreate(activity);
			}
		}
	}

	/**
	 * Sends the onResume event to the ads networks, call it when your activity resumes.
	 * @param activity The current working activity.
	 */
	public static void onResume(Activity activity) {

		// The failover loaders and the network observer use this context, so it must be set before
		// they run.
		_appContext = activity;

		if (fullScreenNetworks != null && fullScreenNetworks.size() > 0) {
			for (WMSuperAd superAd : fullScreenNetworks) {
				superAd.onResume(activity);
			}
		}

		if (rewardVideosNetworks != null && rewardVideosNetworks.size() > 0) {
			for (WMSuperAd superAd : rewardVideosNetworks) {
				superAd.onResume(activity);
			}
		}
	}

	/**
	 * Sends the onPause event to the ads networks, call it when your activity pauses.
	 * @param activity The current working activity.
	 */
	public static void onPause(Activity activity) {

		if (fullScreenNetworks != null && fullScreenNetworks.size() > 0) {
			for (WMSuperAd superAd : fullScreenNetworks) {
				superAd.onPause(activity);
			}
		}

		if (rewardVideosNetworks != null && rewardVideosNetworks.size() > 0) {
			for (WMSuperAd superAd : rewardVideosNetworks) {
				superAd.onPause(activity);
			}
		}


	}

	/**
	 * Sends the onStart event to the ads networks, call it when your activity starts.
	 * @param activity The current working activity.
	 */
	public static void onStart(Activity activity) {
		// Same context update as onResume, for callers that only forward onStart.
		_appContext = activity;

		if (fullScreenNetworks != null && fullScreenNetworks.size() > 0) {
			for (WMSuperAd superAd : fullScreenNetworks) {
				superAd.onStart(activity);
			}
		}

		if (rewardVideosNetworks != null && rewardVideosNetworks.size() > 0) {
			for (WMSuperAd superAd : rewardVideosNetworks) {
				superAd.onStart(activity);
			}
		}
	}

	/**
	 * Sends the onStop event to the ads networks, call it when your activity stops.
	 * @param activity The current working activity.
	 */
	public static void onStop(Activity activity) {

		if (fullScreenNetworks != null && fullScreenNetworks.size() > 0) {
			for (WMSuperAd superAd : fullScreenNetworks) {
				superAd.onStop(activity);
			}
		}

		if (rewardVideosNetworks != null && rewardVideosNetworks.size() > 0) {
			for (WMSuperAd superAd : rewardVideosNetworks) {
				superAd.onStop(activity);
			}
		}


	}

	/**
	 * Sends the onDestroy event to the ads networks, call it when your activity is destroyed.
	 * @param activity The current working activity.
	 */
	public static void onDestroy(Activity activity) {


		if (fullScreenNetworks != null && fullScreenNetworks.size() > 0) {
			for (WMSuperAd superAd : fullScreenNetworks) {
				superAd.onDestroy(activity);
			}
		}

		if (rewardVideosNetworks != null && rewardVideosNetworks.size() > 0) {
			for (WMSuperAd superAd : rewardVideosNetworks) {
				superAd.onDestroy(activity);
			}
		}

	}

	/**
	 * Sends the onBackPressed event to the ads networks.
	 * @return true/false indicating if any ad network has consumed the back button. 
	 */
	public static boolean onBackPressed() {

		boolean didConsumeEvent = false;
		if (fullScreenNetworks != null && fullScreenNetworks.size() > 0) {
			for (WMSuperAd superAd : fullScreenNetworks) {
				// Uses |= rather than || so every network receives onBackPressed, even after an
				// earlier one has consumed it.
				didConsumeEvent |= superAd.onBackPressed();
			}
		}

		if (rewardVideosNetworks != null && rewardVideosNetworks.size() > 0) {
			for (WMSuperAd superAd : rewardVideosNetworks) {
				didConsumeEvent |= superAd.onBackPressed();
			}
		}

		return didConsumeEvent;
	}


}
