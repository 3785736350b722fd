/*
 * Reads two manifest meta-data entries and caches each one in a static field. An empty result is
 * not cached, so every call retries the lookup until a non-empty value is found.
 */
package com.letv.superbackup.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 从 AndroidManifest.xml 的 meta-data 读取渠道号和 appkey
 */
public class ChannelUtil {
	private static final String KEY_CHANNEL = "UMENG_CHANNEL";
	private static final String KEY_APP_KEY = "APP_KEY";

	private static String mChannel;
	private static String mAppKey;

	public static String getChannel(Context context) {
		// Cached only once non-empty; a missing key therefore costs a package manager call on
		// every request.
		if (mChannel == null || mChannel.length() == 0) {
			mChannel = getMetaData(context, KEY_CHANNEL);
		}
		return mChannel;
	}

	public static String getAppKey(Context context) {
		if (mAppKey == null || mAppKey.length() == 0) {
			mAppKey = getMetaData(context, KEY_APP_KEY);
		}
		return mAppKey;
	}

	/**
	 * 没有该项时返回 ""；纯数字的值也按字符串返回
	 */
	private static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// get returns an Object, so String.valueOf covers any value type stored in the Bundle.
			if (metaData != null && metaData.get(key) != null) {
				return String.valueOf(metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup is logged and then handled like an absent key.
			LogUtils.printException(e);
		}
		return "";
	}
}
