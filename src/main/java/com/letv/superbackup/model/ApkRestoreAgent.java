/*
 * Restores an APK by passing each file to the system installer as an ACTION_VIEW intent with the
 * package-archive MIME type; the restore sequence itself is inherited from RestoreAgent. A static
 * lock shared by every instance guards the installer launch, and install callbacks notify that
 * lock.
 */
package com.letv.superbackup.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.letv.superbackup.utils.PackageInstallObserver;

import java.io.File;

public class ApkRestoreAgent extends RestoreAgent implements
		PackageInstallObserver.PackageInstallListener {

	private static Object mLock = new Object();

	private Activity mActivity;

	public ApkRestoreAgent(String aUId, RestoreMetaData aRestoreMetaData,
			Activity aActivity) {
		super(aUId, aRestoreMetaData);
		mActivity = aActivity;
	}

	@Override
	public boolean doRestore() {
		return super.doRestore();
	}

	@Override
	public boolean disposeFile(File aFile) {
		final Uri packageUri = Uri.fromFile(aFile);

		Log.d(TAG, "package uri:" + packageUri.toString());

		synchronized (mLock) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(aFile),
					"application/vnd.android.package-archive");
			mActivity.startActivity(intent);
		}
		return true;
	}

	@Override
	public void onPackageInstalled(String aPackageName, int aReturnCode) {
		// notify needs the monitor held, so a fresh thread takes the lock and the install
		// callback's caller is never blocked waiting for it.
		Thread t = new Thread() {
			@Override
			public void run() {
				synchronized (mLock) {
					Log.d(TAG, "unLock");
					mLock.notify();
				}
			}
		};
		t.start();
	}

}
