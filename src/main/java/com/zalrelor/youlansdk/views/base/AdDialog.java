package com.zalrelor.youlansdk.views.base;

import android.app.Dialog;
import android.content.Context;

/**
 * A full-screen dialog without a title, for the rewarded video and its landing page.
 */
public class AdDialog extends Dialog {

    public AdDialog(Context context) {
        // The theme gives the dialog the whole screen with no title bar.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }
}
