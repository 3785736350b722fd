/*
 * Binder callback handed to the platform package installer. When an install finishes, it logs the
 * package name and return code and passes both to the listener given at construction, if there is
 * one.
 */
package com.letv.superbackup.utils;

import android.content.Context;
import android.content.pm.IPackageInstallObserver;
import android.util.Log;

public class PackageInstallObserver extends IPackageInstallObserver.Stub {
	Context mContext;
	PackageInstallListener mListener;

	public PackageInstallObserver(Context context,
			PackageInstallListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}

	@Override
	public void packageInstalled(final String pkgName, final int returnCode) {
		Log.d("PackageInstallObserver:", pkgName + " status:" + returnCode);

		// With a null listener the result is only logged.
		if (mListener != null) {
			mListener.onPackageInstalled(pkgName, returnCode);
		}
	}

	public interface PackageInstallListener {
		public void onPackageInstalled(final String pkgName,
				final int returnCode);
	}
}
