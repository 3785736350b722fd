/*
 * Stateless static helpers for package checks, connectivity, free storage, device and app identity
 * strings, version-name cleanup and drawable encoding. Both install checks share getPackageInfo,
 * which turns an empty name or an unknown package into null, so none of them throws for a missing
 * app.
 */
package com.letv.superbackup.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * 通用工具：应用、网络、设备信息
 */
public class Tools {

	/**
	 * 是否安装了该包名的应用
	 */
	public static boolean isInstall(Context context, String packageName) {
		return getPackageInfo(context, packageName) != null;
	}

	/**
	 * 是否安装了该应用，且版本号不低于 versionCode
	 */
	public static boolean isInstall(Context context, String packageName, int versionCode) {
		PackageInfo info = getPackageInfo(context, packageName);
		// Equal versions pass; an installed code of 120 against a required 100 gives true, and 99
		// gives false.
		return info != null && info.versionCode >= versionCode;
	}

	private static PackageInfo getPackageInfo(Context context, String packageName) {
		// isEmpty covers both null and "".
		if (TextUtils.isEmpty(packageName)) {
			return null;
		}
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * 格式化时间，按系统的 12/24 小时制
	 */
	public static String formatDateString(Context context, long time) {
		// A new formatter is made on each call and uses the default locale; the 12-hour pattern
		// adds an AM/PM marker.
		String pattern = DateFormat.is24HourFormat(context) ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd hh:mm a";
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	public static boolean hasInternet(Context context) {
		return NetworkUtils.isNetworkAvailable(context);
	}

	/**
	 * 当前连接是否为 2/3/4G 移动网络
	 */
	public static boolean isMobileNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi and other non-mobile types give false even when connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * SD 卡可用空间，单位 MB；没有 SD 卡时为 0
	 */
	public static long getSDFreeSize() {
		// Integer division truncates, so 1,572,864 free bytes (1.5 MB) report as 1.
		return Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024);
	}

	/**
	 * 本应用的版本名
	 */
	public static String getAPPVersion(Context context) {
		PackageInfo info = getPackageInfo(context, context.getPackageName());
		// Returns "" instead of null, so callers can concatenate the result directly.
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static String getChannel(Context context) {
		return ChannelUtil.getChannel(context);
	}

	public static String getMOBILE_MODEL() {
		return Build.MODEL;
	}

	/**
	 * 设备 IMEI；取不到时用 ANDROID_ID
	 */
	public static String getIMEI(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// This call can throw, for example SecurityException when the phone-state permission
			// is missing; that is logged and the fallback below is used.
			imei = tm.getDeviceId();
		} catch (Exception e) {
			LogUtils.printException(e);
		}
		if (TextUtils.isEmpty(imei)) {
			imei = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		// Never returns null, even when both sources give nothing.
		return imei == null ? "" : imei;
	}

	/**
	 * 去掉版本名前面的 v/V（显示时统一加 "V"），"&" 是版本名与版本号的分隔符，也去掉
	 */
	public static String getApkVersionName(String versionName) {
		if (TextUtils.isEmpty(versionName)) {
			return "";
		}
		// Trims the string and removes every "&", then drops one leading v or V: " v1.2&3 "
		// becomes "v1.23" and then "1.23"; "vv1" loses only one letter and becomes "v1".
		String name = versionName.trim().replace("&", "");
		if (name.startsWith("v") || name.startsWith("V")) {
			name = name.substring(1);
		}
		return name;
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 图标转为 PNG 后的 base64 字符串
	 */
	public static String drawableToBase64(Drawable drawable) {
		if (drawable == null) {
			return "";
		}
		Bitmap bitmap;
		// A bitmap drawable's own bitmap is used without redrawing.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Drawables with no intrinsic size report -1, so the canvas is at least 1 by 1.
			int w = Math.max(1, drawable.getIntrinsicWidth());
			int h = Math.max(1, drawable.getIntrinsicHeight());
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// The drawable's bounds are saved and restored, so its size stays the same wherever
			// else it is drawn.
			Rect bounds = drawable.copyBounds();
			drawable.setBounds(0, 0, w, h);
			drawable.draw(new Canvas(bitmap));
			drawable.setBounds(bounds);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality value; NO_WRAP keeps the base64 text on one
		// line.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
