/*
 * Resolves ids through Resources.getIdentifier against the running app's own package, so this code
 * can reach the host app's layouts, strings and views without generated R constants. Each public
 * method only fixes the resource type string, and callers must treat a 0 result as "not found".
 */
package com.letv.superbackup.upgrade.utils;

import android.content.Context;

/**
 * 按名字在应用自己的包里查资源 id，找不到时为 0。
 */
public class ResourceUtil {

    public static int getAnimId(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
