package com.mp.common.utils;

import android.content.Context;

public class ResourceUtils {

    /**
     * The id of the app's resource with this name and type ("drawable", "string", ...), or 0.
     */
    public static int getIdentifier(Context context, String name, String type) {
        // Looks the resource up by name at runtime, in the host app's own package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
