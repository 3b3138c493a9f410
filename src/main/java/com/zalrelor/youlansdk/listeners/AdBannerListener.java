/*
 * Banner ad callbacks, plus AdBaseListener's browserClosed for the landing page.
 */
package com.zalrelor.youlansdk.listeners;

public interface AdBannerListener extends AdBaseListener {
    void onAdReady();

    void onClick();

    void onRefresh();

    void closed();

    void failed(String msg);
}
