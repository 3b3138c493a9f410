package com.zalrelor.youlansdk.utils;

import android.content.Context;

public class ResourceHelper {

    /**
     * The id of the drawable with this name in the app's resources, or 0 when there is none.
     */
    public static int getDrawableId(Context context, String name) {
        // Returns 0 when no drawable of that name exists. 0 is never a valid resource id.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
