package com.zalrelor.youlansdk.entity;

/**
 * How a full-screen creative fills its view.
 */
public enum ScaleType {
    /**
     * Scaled to the view's width, keeping the aspect ratio.
     */
    Fit_X,
    /**
     * Scaled to fit inside the view, centred.
     */
    Fit_Center
}
