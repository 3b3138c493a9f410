/*
 * Hosts a rewarded video in its own activity: onCreate registers a close listener that finishes
 * the activity, then has the shared RewardedVideo show its ad here, and each later lifecycle
 * callback is passed on to it.
 */
package com.zalrelor.youlansdk.views.ad;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the rewarded video that RewardedVideo.showAdActivity hands over, and finishes when the ad
 * closes.
 */
public class RewardedVideoAdActivity extends Activity {

    /**
     * Must be set before the activity starts; onCreate and every lifecycle callback use it without
     * a null check.
     */
    static RewardedVideo rewardedVideo;

    public interface RewardedAdActivityListener {
        void onAdClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rewardedVideo.setActivityListener(new RewardedAdActivityListener() {
            @Override
            public void onAdClose() {
                finish();
            }
        });
        rewardedVideo.showAd(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        rewardedVideo.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        rewardedVideo.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rewardedVideo.onDestroy();
    }
}
