/*
 * Logs at debug level under one fixed tag; String.valueOf makes a null message appear as the text
 * "null".
 */
package com.letv.superbackup.utils;

import android.util.Log;

/**
 * 调试日志，统一使用 DebugLog 标签
 */
public class DebugLog {
	private static final String TAG = "DebugLog";

	public static void logd(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
