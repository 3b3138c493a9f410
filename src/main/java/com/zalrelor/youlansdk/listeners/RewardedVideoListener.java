package com.zalrelor.youlansdk.listeners;

public interface RewardedVideoListener extends AdBaseListener {
    void onAdReady();

    void onPlayStarted(int position, boolean replaying);

    /**
     * The event that the creative names as its success event was reached.
     */
    void wasSuccessfulView();

    void finished();

    void closed();

    void failed(String msg);
}
