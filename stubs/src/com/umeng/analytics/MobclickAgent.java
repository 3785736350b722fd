// Stand-in for the Umeng analytics SDK: records nothing remote, only logs.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Unlike Umeng's SDK, each call only writes a debug log line with the channel.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private static void log(String what) {
        Log.d(TAG, what + " (channel " + AnalyticsConfig.sChannel + ")");
    }

    public static void onResume(Context context) {
        log("resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        log("pause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        log("event " + eventId);
    }

    public static void onPageStart(String page) {
        log("page start " + page);
    }

    public static void onPageEnd(String page) {
        log("page end " + page);
    }
}
