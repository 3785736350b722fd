package com.letv.superbackup.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

/**
 * 已安装应用查询
 */
public class LetvPackageUtil {

	/**
	 * 手机上是否装有该包名的应用
	 */
	public static boolean isAvilible(Context context, String packageName) {
		List<PackageInfo> infos = context.getPackageManager().getInstalledPackages(0);
		if (infos != null) {
			for (PackageInfo info : infos) {
				if (info.packageName.equals(packageName)) {
					return true;
				}
			}
		}
		return false;
	}
}
