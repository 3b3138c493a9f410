package com.zalrelor.youlansdk.listeners;

/**
 * Common part of the ad listeners: the landing page browser was closed.
 */
public interface AdBaseListener {
    /**
     * ClickHandler registers the listener with WebViewActivity so the browser can call this.
     */
    void browserClosed();
}
