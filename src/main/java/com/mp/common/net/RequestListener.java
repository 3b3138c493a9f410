package com.mp.common.net;

/**
 * AdRequest calls onStart, then exactly one of onSuccess or onFailure.
 */
public interface RequestListener {
    void onStart(int requestId);

    /**
     * @param object the AdResult the server answered
     */
    void onSuccess(int requestId, Object object);

    void onFailure(int requestId, String errorMsg);

    void onCancel(int requestId);
}
