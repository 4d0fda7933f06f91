/*
 * Tests the static WMAdManager against WMSampleAd networks under Robolectric, reading results from
 * the networks' own state, the shared preferences and the lines logged under the analytics tag.
 * Before each test the manager's static lists, flags, instance and receiver flag are reset and a
 * fresh Activity is set to manual mode and resumed, so no test sees another's state. Network loads
 * answer on the main looper, so a test runs idle() before it checks a load.
 */
package com.synotor.wmads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.synotor.wmads.example.ExampleActivity;
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate;
import com.synotor.wmads.networks.WMSampleAd;
import com.synotor.wmads.networks.WMSuperAd.WMAdsAnalyticsNotifications;
import com.synotor.wmads.networks.WMSuperAd.WMAdsLocation;
import com.synotor.wmanalytics.WMAnalyticsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WMAdManagerTest {

    /**
     * A null location resolves to this one, as the first test checks.
     */
    private static final WMAdsLocation DEFAULT = WMAdsLocation.FullScreenDefault;
    private static final WMAdsLocation HOME = WMAdsLocation.FullScreenHome;

    /** A second network class, so that analytics events tell which network answered. */
    public static class OtherAd extends WMSampleAd {
        public OtherAd(boolean fill) {
            super(fill);
        }
    }

    private Activity activity;
    private IWMFullScreenAdDelegate delegate;
    /**
     * The connected network seen before the first switch to offline, kept so going online can put
     * it back.
     */
    private NetworkInfo network;

    @Before
    public void resetManager() throws Exception {
        // The manager keeps its state in statics, so each test starts from fresh lists and default
        // flags.
        WMAdManager.fullScreenNetworks = new ArrayList<>();
        WMAdManager.rewardVideosNetworks = new ArrayList<>();
        WMAdManager.isPremium = false;
        WMAdManager.fullScreenRandomOrder = false;
        WMAdManager.rewardVideosRandomOrder = false;
        setStatic("_instance", new WMAdManager());
        setStatic("hasRegisteredReceiver", false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        delegate = () -> activity;
        // false is manual mode (the automatic tests pass true); 120000 is the gap between shows
        // that the shouldShowAd test lowers to 0.
        WMAdManager.setMode(activity, false, 3000, 120000, false);
        WMAdManager.onResume(activity);
        ShadowLog.clear();
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = WMAdManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static List<String> events() {
        return logged(WMAnalyticsManager.TAG);
    }

    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * WMSampleAd answers loads by posting to the main looper, so a load's result exists only after
     * this runs those posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With no active network WMTestConnection.test returns false; the first call saves the real
     * network so true restores it.
     */
    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }

    @Test
    public void loadFullScreenAdsAsksTheRoundRobinNetworkForTheDefaultLocation() {
        WMSampleAd first = new WMSampleAd(true);
        WMSampleAd second = new WMSampleAd(true);
        WMAdManager.fullScreenNetworks.addAll(Arrays.asList(first, second));

        // With a null location the load lands on DEFAULT, and only the first network, the current
        // one in the rotation, is asked.
        assertTrue(WMAdManager.loadFullScreenAds(activity, null));
        idle();

        assertTrue(first.isLoaded(DEFAULT));
        assertFalse(second.isLoaded(DEFAULT));
        assertEquals(Arrays.asList("ADS / WMSampleAd - Fullscreen / Load"), events());
    }

    @Test
    public void premiumAndEmptyListsLoadNothing() {
        // An empty list has no network to ask, so load returns false.
        assertFalse(WMAdManager.loadFullScreenAds(activity, HOME));

        WMSampleAd network = new WMSampleAd(true);
        WMAdManager.fullScreenNetworks.add(network);
        // Premium keeps both calls reporting true while no network is reached: nothing loads and
        // no event is logged.
        WMAdManager.isPremium = true;
        assertTrue(WMAdManager.loadFullScreenAds(activity, HOME));
        assertTrue(WMAdManager.showFullScreenAdsWithDelegate(delegate, HOME));
        idle();

        assertFalse(network.isLoaded(HOME));
        assertTrue(events().isEmpty());
    }

    @Test
    public void shouldShowAdNeedsALoadedAdAndThePassedInterval() {
        WMAdManager.fullScreenNetworks.addAll(Arrays.asList(new WMSampleAd(true), new WMSampleAd(true)));
        assertFalse(WMAdManager.shouldShowAd(activity, HOME));

        WMAdManager.loadFullScreenAds(activity, HOME);
        idle();
        assertTrue(WMAdManager.shouldShowAd(activity, HOME));
        // Ready ads are kept per location, so an ad loaded for HOME says nothing about DEFAULT.
        assertFalse(WMAdManager.shouldShowAd(activity, DEFAULT));

        WMAdManager.showFullScreenAdsWithDelegate(delegate, HOME);
        WMAdManager.loadFullScreenAds(activity, HOME);
        idle();
        // A second ad is loaded, but the 120000 gap set in setup has not passed since the show.
        assertFalse(WMAdManager.shouldShowAd(activity, HOME));

        // With the gap at 0 the ad may be shown at once.
        WMAdManager.setMode(activity, false, 3000, 0, false);
        assertTrue(WMAdManager.shouldShowAd(activity, HOME));
    }

    @Test
    public void showFullScreenAdsShowsStoresTheTimeAndMovesToTheNextNetwork() {
        WMSampleAd first = new WMSampleAd(true);
        WMSampleAd second = new WMSampleAd(true);
        WMAdManager.fullScreenNetworks.addAll(Arrays.asList(first, second));
        assertFalse(WMAdManager.showFullScreenAdsWithDelegate(delegate, HOME));

        WMAdManager.loadFullScreenAds(activity, HOME);
        idle();
        assertTrue(WMAdManager.showFullScreenAdsWithDelegate(delegate, HOME));

        assertEquals("ADS / WMSampleAd - Fullscreen / Show", events().get(1));
        // The show stores its time under this key in the default SharedPreferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getLong("com.synotor.ads.time_since_last_load", 0) > 0);

        WMAdManager.loadFullScreenAds(activity, HOME);
        idle();
        // After a show the rotation moves on, so the next load goes to the second network.
        assertFalse(first.isLoaded(HOME));
        assertTrue(second.isLoaded(HOME));
    }

    @Test
    public void manualFailoverTriesEachOtherNetworkOnce() {
        WMSampleAd last = new WMSampleAd(true);
        WMAdManager.fullScreenNetworks.addAll(Arrays.asList(new WMSampleAd(false), new WMSampleAd(false), last));

        // Both empty networks answer no fill and hand the load on, so the third fills it without
        // an all-fail event.
        WMAdManager.loadFullScreenAds(activity, HOME);
        idle();
        assertTrue(last.isLoaded(HOME));
        assertFalse(events().contains("ADS / All Network Fail / -"));

        // With the filling network gone, the two left each fail once and the all-fail event then
        // ends the chain instead of starting over.
        WMAdManager.fullScreenNetworks.remove(last);
        WMAdManager.showFullScreenAdsWithDelegate(delegate, HOME);
        ShadowLog.clear();
        WMAdManager.loadFullScreenAds(activity, HOME);
        idle();
        assertEquals(Arrays.asList(
                "ADS / WMSampleAd - Fullscreen / Error no fill",
                "ADS / WMSampleAd - Fullscreen / Error no fill",
                "ADS / All Network Fail / -"), events());
    }

    @Test
    public void automaticModeHandsOnAndLoadsAgainAfterAShow() {
        WMSampleAd empty = new WMSampleAd(false);
        WMSampleAd full = new WMSampleAd(true);
        WMAdManager.fullScreenNetworks.addAll(Arrays.asList(empty, full));

        // true selects automatic mode, 5000 is the retry wait the next test lets pass, and the 0
        // gap allows the later shouldShowAd; only idle() runs before the check, so this setMode
        // call itself brings the first load.
        WMAdManager.setMode(activity, true, 5000, 0, true);
        idle();
        assertTrue(full.isLoaded(DEFAULT));

        assertTrue(WMAdManager.showFullScreenAdsWithDelegate(delegate, DEFAULT));
        assertFalse(full.isLoaded(DEFAULT));
        // The press closes the ad open on the filling network, which asks for another, and
        // automatic mode loads it again on idle().
        assertTrue(WMAdManager.onBackPressed());
        idle();
        assertTrue(full.isLoaded(DEFAULT));
        assertTrue(WMAdManager.shouldShowAd(activity, DEFAULT));
    }

    @Test
    public void automaticModeRetriesWhenNoNetworkCanLoad() {
        WMSampleAd network = new WMSampleAd(true);
        WMAdManager.fullScreenNetworks.add(network);
        WMAdManager.setMode(activity, true, 5000, 0, false);

        setOnline(false);
        // Offline, this automatic hand-on cannot load, and coming back online does not load at
        // once either, as the check after idle() shows.
        WMAdManager.loadAnotherAutomaticFullScreenNetwork(HOME, true);
        setOnline(true);
        idle();
        assertFalse(network.isLoaded(HOME));

        // Only once 5000 ms of looper time, the delay given to setMode, have passed does the retry
        // load the HOME ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(network.isLoaded(HOME));
    }

    @Test
    public void aLoadWhileOfflineRunsForItsLocationWhenTheNetworkReturns() {
        WMAdManager.fullScreenNetworks.add(new WMSampleAd(true));
        setOnline(false);
        // The receiver outlives the screen, so the Activity's own context must not hold it.
        Context screen = new ContextWrapper(activity) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                throw new AssertionError("registered on the Activity");
            }
        };
        // An offline load returns false and leaves a receiver for connectivity changes; the
        // wrapper fails the test if that receiver is registered on the screen itself.
        assertFalse(WMAdManager.loadFullScreenAds(screen, HOME));

        setOnline(true);
        // Sent by hand; the receiver then runs the load for HOME, the location of the offline
        // call.
        activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertTrue(WMAdManager.shouldShowAd(activity, HOME));
    }

    @Test
    public void rewardVideoIsFoundShownAndMissed() {
        WMAdManager.rewardVideosNetworks.addAll(Arrays.asList(new WMSampleAd(false), new WMSampleAd(false)));
        // Neither call finds a video, and together they log just this one event.
        assertFalse(WMAdManager.showRewardVideoWithDelegate(null, WMAdsLocation.VideoHome));
        assertFalse(WMAdManager.checkRewardVideoForZone(WMAdsLocation.VideoHome));
        assertEquals(Arrays.asList("ADS / User click, but no reward videos / -"), events());

        WMAdManager.rewardVideosNetworks.add(new WMSampleAd(true));
        // The check walks past both empty networks to the filling one, which caches its video for
        // the show.
        assertTrue(WMAdManager.checkRewardVideoForZone(WMAdsLocation.VideoHome));
        assertTrue(WMAdManager.showRewardVideoWithDelegate(null, WMAdsLocation.VideoHome));
        assertEquals("ADS / WMSampleAd - Reward / Show", events().get(1));
    }

    @Test
    public void rewardVideoChecksStartAtTheRoundRobinNetworkAndWalkTheRing() {
        WMAdManager.rewardVideosNetworks.addAll(Arrays.asList(new OtherAd(false), new WMSampleAd(true), new OtherAd(true)));
        for (int i = 0; i < 3; i++) {
            assertTrue(WMAdManager.checkRewardVideoForZone(null));
            assertTrue(WMAdManager.showRewardVideoWithDelegate(null, null));
        }
        // Round one walks from the empty first network to WMSampleAd; round two shows OtherAd, so
        // it did not start at WMSampleAd again; round three wraps past the empty first network
        // back to WMSampleAd.
        assertEquals(Arrays.asList(
                "ADS / WMSampleAd - Reward / Show",
                "ADS / OtherAd - Reward / Show",
                "ADS / WMSampleAd - Reward / Show"), events());
    }

    @Test
    public void lifecycleReachesEveryNetworkAndSetsTheContext() {
        WMAdManager.fullScreenNetworks.add(new WMSampleAd(true));
        WMAdManager.rewardVideosNetworks.add(new WMSampleAd(true));
        Activity started = Robolectric.buildActivity(Activity.class).get();
        Activity resumed = Robolectric.buildActivity(Activity.class).get();

        WMAdManager.onCreate(activity);
        WMAdManager.onStart(started);
        assertSame(started, WMAdManager.getContext());
        WMAdManager.onResume(resumed);
        assertSame(resumed, WMAdManager.getContext());
        WMAdManager.onPause(activity);
        WMAdManager.onStop(activity);
        WMAdManager.onDestroy(activity);

        // Each call reaches the full-screen and the reward-video network, hence every name twice,
        // in call order.
        assertEquals(Arrays.asList("onCreate", "onCreate", "onStart", "onStart", "onResume", "onResume",
                "onPause", "onPause", "onStop", "onStop", "onDestroy", "onDestroy"), logged("WMSampleAd"));
    }

    @Test
    public void backButtonAsksEveryNetwork() {
        WMAdManager.fullScreenNetworks.addAll(Arrays.asList(new WMSampleAd(true), new WMSampleAd(true)));
        WMAdManager.rewardVideosNetworks.add(new WMSampleAd(true));
        assertFalse(WMAdManager.onBackPressed());

        // Each round moves the rotation, so both networks end with a shown ad open.
        for (int i = 0; i < 2; i++) {
            WMAdManager.loadFullScreenAds(activity, HOME);
            idle();
            assertTrue(WMAdManager.showFullScreenAdsWithDelegate(delegate, HOME));
        }
        // True and then false means the first press reached both networks and closed both ads.
        assertTrue(WMAdManager.onBackPressed());
        assertFalse(WMAdManager.onBackPressed());
    }

    @Test
    public void networkEventsNameTheNetworkAndTheKind() {
        WMSampleAd network = new WMSampleAd(true);
        // true names the kind Reward and false Fullscreen; the action joins the network's class
        // name and kind, and the label is the notification followed by the detail when one is
        // given.
        network.sendEvent(WMAdsAnalyticsNotifications.Click, null, true);
        network.sendEvent(WMAdsAnalyticsNotifications.Error, "timeout", false);
        assertEquals(Arrays.asList(
                "ADS / WMSampleAd - Reward / Click",
                "ADS / WMSampleAd - Fullscreen / Error timeout"), events());
    }

    @Test
    public void theExampleShowsAnAdAndAVideo() {
        // ExampleActivity fills the lists itself and loads on resume; idle() lets its empty first
        // network fail over to the second.
        Activity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        idle();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) example.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(0).performClick();
        buttons.getChildAt(1).performClick();
        assertEquals(Arrays.asList(
                "ADS / WMSampleAd - Fullscreen / Error no fill",
                "ADS / WMSampleAd - Fullscreen / Load",
                "ADS / WMSampleAd - Fullscreen / Show",
                "ADS / WMSampleAd - Reward / Show"), events());
    }
}
