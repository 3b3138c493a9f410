package com.zalrelor.youlansdk.listeners;

import com.zalrelor.youlansdk.entity.AdResponse;

/**
 * Answer of an ad request, called on the main thread.
 */
public interface AdRequestCallback {
    /**
     * AdManager calls exactly one of these per request.
     */
    void onSuccess(AdResponse ad);

    void onFailed(String msg);
}
