/*
 * Installs a package from a URI by calling PackageManager's hidden installPackage through
 * reflection, passing the caller's observer and a fixed installer package name. The install flags
 * are set only when the package is already known to the package manager. Any failure, including a
 * missing hidden method, is only logged, so callers receive no error. The method is synchronized
 * on the class, so only one install request is started at a time.
 */
package com.letv.superbackup.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class InstallerUtils {

	public static synchronized void installPackage(Context mContext, Uri packageURI,
			String packageName,PackageInstallObserver observer) {

		Log.d("Utils","installPackage...." + packageName);
		PackageManager pm = mContext.getPackageManager();

		
		// Stays 0 for a first install, because the lookup below throws NameNotFoundException when
		// the package is unknown.
		int installFlags = 0;
		try {
			// 判断是否已经安装应用，或者已经安装低版本应用
			if (pm.getPackageInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES) != null) {
				// forward-lock and replace-existing install flags
				installFlags |= 3;


			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.printException(e);
		}

		try { // hidden platform method: looked up where the platform has it (not on SDK 35)
			PackageManager.class.getMethod("installPackage", Uri.class, android.content.pm.IPackageInstallObserver.class,
					int.class, String.class).invoke(pm, packageURI, observer, installFlags, "com.letv.com");
		} catch (Exception e) {
			LogUtils.printException(e);
		}
	}
}
