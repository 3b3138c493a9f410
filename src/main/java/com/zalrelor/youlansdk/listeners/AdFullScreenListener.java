/*
 * Full-screen ad callbacks; unlike the banner's, they have no refresh.
 */
package com.zalrelor.youlansdk.listeners;

public interface AdFullScreenListener extends AdBaseListener {
    void onAdReady();

    void onClick();

    void closed();

    void failed(String msg);
}
