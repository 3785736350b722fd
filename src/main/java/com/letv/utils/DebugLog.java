/*
 * Writes a debug-level log line; String.valueOf turns a null message into the text "null".
 */
package com.letv.utils;

import android.util.Log;

/**
 * 调试日志（android.util.Log 的包装）
 */
public class DebugLog {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
