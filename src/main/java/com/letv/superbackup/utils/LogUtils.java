/*
 * Logs an exception's message as a warning, and falls back to the stack trace when the message is
 * null.
 */
package com.letv.superbackup.utils;

import android.util.Log;

/**
 * LOG打印辅助工具类
 */
public class LogUtils {
	private static final String TAG = "LogUtils";

	/**
	 * 打印异常信息
	 */
	public static void printException(Exception e) {
		String errorMsg = e.getMessage();
		if (errorMsg != null) {
			Log.w(TAG, errorMsg);
		} else {
			e.printStackTrace();
		}
	}

}
