/*
 * Checks that a LoadingView shows the loading drawable and has an endlessly repeating rotation set
 * on it, straight after construction with no layout pass or looper run.
 */
package com.mp.common.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.zalrelor.youlansdk.AdTest;
import com.zalrelor.youlansdk.R;

import org.junit.Test;

public class LoadingViewTest extends AdTest {

    @Test
    public void showsItsDrawableAndRotates() {
        LoadingView view = new LoadingView(activity);
        assertEquals(R.drawable.mobpower_core_loading, shadowOf(view.getDrawable()).getCreatedFromResId());
        Animation rotation = view.getAnimation();
        assertTrue(rotation instanceof RotateAnimation);
        assertEquals(Animation.INFINITE, rotation.getRepeatCount());
    }
}
