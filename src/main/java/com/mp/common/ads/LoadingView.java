package com.mp.common.ads;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.mp.common.utils.ResourceUtils;

public class LoadingView extends ImageView {

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadingView(Context context) {
        super(context);
        initView();
    }

    /**
     * 初始化 view
     */
    private void initView() {
        setImageDrawable(getResources().getDrawable(ResourceUtils.getIdentifier(getContext(), "mobpower_core_loading", "drawable")));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
        }
        startRotation(this);
    }

    /**
     * 旋转动画
     *
     * @param iv_loading 执行循环动画的 view
     */
    private void startRotation(View iv_loading) {
        Animation rotaAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);// 旋转动画
        LinearInterpolator lin = new LinearInterpolator();
        rotaAnimation.setRepeatCount(Animation.INFINITE);
        rotaAnimation.setInterpolator(lin);
        rotaAnimation.setDuration(1000);
        iv_loading.startAnimation(rotaAnimation);
    }

    public void startLoading() {
        startRotation(this);
    }
}
