/*
 * The same four events as AdFullScreenListener, plus browserClosed.
 */
package com.zalrelor.youlansdk.listeners;

public interface AdItstListener extends AdBaseListener {
    void onAdReady();

    void onClick();

    void closed();

    void failed(String msg);
}
