package com.zalrelor.youlansdk.utils.impression;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

/**
 * Checks how much of an ad view is on screen when its impression is counted.
 */
public class ImpressionTracker {

    /**
     * Logs and returns the share of the view's area, in percent, that is visible on screen.
     */
    public static int track(View view) {
        // Integer division truncates the share. For example, a 100 by 200 view with 100 by 50 on
        // screen gives 5000 * 100 / 20000 = 25.
        Rect visible = new Rect();
        int area = view.getWidth() * view.getHeight();
        // The area check keeps a view that is not laid out yet from dividing by zero. A view with
        // no visible rect counts as 0 percent.
        int percent = area > 0 && view.getGlobalVisibleRect(visible) ? visible.width() * visible.height() * 100 / area : 0;
        Log.d("ImpressionTracker", view.getClass().getSimpleName() + " impression, " + percent + "% on screen");
        return percent;
    }
}
