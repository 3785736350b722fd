/*
 * Thin wrappers over Log.d; String.valueOf makes a null message log as "null", and the second form
 * also logs the throwable's stack trace.
 */
package com.letv.superbackup.utils;

import android.util.Log;

/**
 * 调试日志（android.util.Log 的包装）
 */
public class MLog {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, String.valueOf(msg), tr);
	}
}
