/*
 * Everything goes through WMAdManager's static members, so the network lists filled here are
 * shared across the whole process. The Activity also serves as both delegates it hands the
 * manager: as the full-screen one it returns itself, and the reward-video type asks for nothing.
 * Each button runs the manager's check first, tries the show only when the check passes, and logs
 * the combined result.
 */
package com.synotor.wmads.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.synotor.wmads.WMAdManager;
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate;
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate;
import com.synotor.wmads.networks.WMSampleAd;
import com.synotor.wmads.networks.WMSuperAd.WMAdsLocation;

/**
 * An app's Activity wired to the library: its networks, the forwarded lifecycle and back button,
 * a full-screen ad loaded on resume, and two buttons that show it and a reward video.
 */
public class ExampleActivity extends Activity implements IWMFullScreenAdDelegate, IWMRewardVideoDelegate {

    private static final String TAG = "ExampleActivity";

    Button showAdButton;
    Button watchVideoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists are static and outlive this Activity, so without the clear a re-created
        // Activity would add its networks a second time.
        WMAdManager.fullScreenNetworks.clear();
        // The first network never fills and the second does, so a load gets no fill from the first
        // and moves on, as the example test's expected events show.
        WMAdManager.fullScreenNetworks.add(new WMSampleAd(false));
        WMAdManager.fullScreenNetworks.add(new WMSampleAd(true));
        WMAdManager.rewardVideosNetworks.clear();
        WMAdManager.rewardVideosNetworks.add(new WMSampleAd(true));
        // Comes after the lists are filled, since the lifecycle test shows the manager's onCreate
        // reaching each network then in them.
        WMAdManager.onCreate(this);

        showAdButton = new Button(this);
        showAdButton.setText("Show ad");
        showAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The && skips the show when shouldShowAd is false, which the tests tie to no
                // loaded ad for the location or a show too recent.
                boolean shown = WMAdManager.shouldShowAd(ExampleActivity.this, WMAdsLocation.FullScreenHome)
                        && WMAdManager.showFullScreenAdsWithDelegate(ExampleActivity.this, WMAdsLocation.FullScreenHome);
                Log.i(TAG, "Show ad: " + shown);
            }
        });
        watchVideoButton = new Button(this);
        watchVideoButton.setText("Watch video");
        watchVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean shown = WMAdManager.checkRewardVideoForZone(WMAdsLocation.VideoHome)
                        && WMAdManager.showRewardVideoWithDelegate(ExampleActivity.this, WMAdsLocation.VideoHome);
                Log.i(TAG, "Watch video: " + shown);
            }
        });
        // The example test finds the buttons by index, so the show button must stay first and the
        // video button second.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(showAdButton);
        layout.addView(watchVideoButton);
        setContentView(layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        WMAdManager.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WMAdManager.onResume(this);
        WMAdManager.loadFullScreenAds(this, WMAdsLocation.FullScreenHome);
    }

    @Override
    protected void onPause() {
        WMAdManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        WMAdManager.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        WMAdManager.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The tests get true after an ad was shown and false otherwise; on true the default back
        // handling is skipped.
        if (!WMAdManager.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
