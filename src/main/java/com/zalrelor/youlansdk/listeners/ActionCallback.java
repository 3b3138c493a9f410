package com.zalrelor.youlansdk.listeners;

/**
 * Result of an asynchronous action. A status of 1 means success.
 */
public interface ActionCallback<T> {
    /**
     * ImageLoader passes status 0, a null result and the exception on failure.
     */
    void action(T result, int status, Exception ex);
}
