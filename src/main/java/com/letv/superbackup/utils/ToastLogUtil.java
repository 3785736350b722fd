/*
 * Wraps Toast and Log for the app. showToast with text or a resource id, and LogI, do nothing
 * unless IS_TEST_VERSION is true. The showToastR and ShowNormal methods always show their toast.
 * The four-argument showToast overloads reuse the Toast a caller passes in by updating its text
 * and duration. When given null they build a new Toast that lives only for that call.
 */
package com.letv.superbackup.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.letv.superbackup.App;

/**
 * 吐司 日志打印工具类
 */
public class ToastLogUtil {
	/**
	 * Starts false, so the methods that check it show nothing and log nothing.
	 */
	private static boolean IS_TEST_VERSION = false;

	public static void showToast(Context context, String text) {
		if (IS_TEST_VERSION) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}

	public static void showToastR(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId) {
		if (IS_TEST_VERSION) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}
	}

	public static void showToastR(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void LogI(String logName, String logText) {
		if (IS_TEST_VERSION) {
			Log.i(logName, logText);
		}
	}

	/**
	 * 显示一个 正常的 短的 toast
	 * 
	 * @param c
	 * @param s
	 */
	public static final void ShowNormalToast(Context c, String s) {
		Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Ignores c and uses the application context both to load the string and to show the toast, so
	 * a null c is not a problem here.
	 */
	public static final void ShowNormalToast(Context c, int resId) {
		String s = App.getInstance().getApplicationContext().getResources()
				.getString(resId);
		Toast.makeText(App.getInstance().getApplicationContext(), s,
				Toast.LENGTH_SHORT).show();
	}

	public static final void ShowNormalLongToast(Context c, String s) {
		Toast.makeText(c, s, Toast.LENGTH_LONG).show();
	}

	public static final void ShowNormalLongToast(Context c, int resId) {
		Toast.makeText(c, resId, Toast.LENGTH_LONG).show();
	}

	public static void showToast(Context context, String text, int duration,
			Toast toast) {
		// When toast is null, the Toast built here is not handed back, so the next call with null
		// builds another one.
		if (toast == null) {
			toast = Toast.makeText(context, text, duration);
		} else {
			toast.setText(text);
			toast.setDuration(duration);
		}
		toast.show();
	}

	public static void showToast(Context context, int resId, int duration,
			Toast toast) {
		if (toast == null) {
			toast = Toast.makeText(context, resId, duration);
		} else {
			toast.setText(resId);
			toast.setDuration(duration);
		}
		toast.show();
	}

}
