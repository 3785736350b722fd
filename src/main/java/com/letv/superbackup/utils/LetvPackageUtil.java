/*
 * Delegates to Tools.isInstall, which returns false for a null or empty package name and for a
 * package the system does not know.
 */
package com.letv.superbackup.utils;

import android.content.Context;

/**
 * 已安装应用查询
 */
public class LetvPackageUtil {

	/**
	 * 手机上是否装有该包名的应用
	 */
	public static boolean isAvilible(Context context, String packageName) {
		return Tools.isInstall(context, packageName);
	}
}
