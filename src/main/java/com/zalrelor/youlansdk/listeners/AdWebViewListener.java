package com.zalrelor.youlansdk.listeners;

/**
 * Calls from a landing page's script bridge ("zalrelor").
 */
public interface AdWebViewListener {
    void close();

    void hideClose();

    void hideReplay();

    void replay();
}
