/*
 * Video ad callbacks: the full-screen set plus onPlayStarted(duration) and finished.
 */
package com.zalrelor.youlansdk.listeners;

public interface AdVideoListener extends AdBaseListener {
    void onAdReady();

    void onClick();

    void onPlayStarted(int duration);

    void finished();

    void closed();

    void failed(String msg);
}
