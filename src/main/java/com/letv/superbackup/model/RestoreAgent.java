/*
 * Restores one backed-up item from the cloud, as described by a RestoreMetaData, for the account
 * whose uid was given at construction. doRestore first checks that the network is available, that
 * a user is logged in, and that the logged-in uid still matches, then branches on the item type. A
 * data item is restored only onto an installed package with the same versionCode. An app package
 * is downloaded only when the package is missing or the backup is newer. Files are saved under the
 * backup folder, and subclasses decide in disposeFile what to do with each file; mFile carries the
 * downloaded file from downloadFile to deleteFile.
 */
package com.letv.superbackup.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.letv.superbackup.App;
import com.letv.superbackup.adapter.RestoreAdapter;
import com.letv.superbackup.appinfo.AppInfoManager;
import com.letv.superbackup.database.RetoreTable;
import com.letv.superbackup.interfaces.IRestore;
import com.letv.superbackup.utils.FileUtils;
import com.letv.superbackup.utils.LogUtils;
import com.letv.superbackup.utils.LoginUtils;
import com.letv.superbackup.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;

public abstract class RestoreAgent implements IRestore {
	protected static final String TAG = "RestoreAgent";

	private AppInfoManager mAppManager;

	protected RestoreMetaData mRestoreData;
	protected Context mContext;

	private String mUid;
	private File mFile;

	/**
	 * The uid is the account this restore was requested for; each doRestore compares it with the
	 * current login, so a restore queued before an account switch does nothing.
	 */
	public RestoreAgent(String uid, RestoreMetaData metaData) {
		mUid = uid;
		mRestoreData = metaData;
		mAppManager = AppInfoManager.getInstance();
		mContext = App.getInstance().getApplicationContext();
	}

	@Override
	public boolean doRestore() {
		// Stays false when any precondition fails or either branch throws; the boolean results of
		// restoreData and restoreAPK are not consulted.
		boolean result = false;
		if (!NetworkUtils.isNetworkAvailable(mContext)) {
			Log.w(TAG, "Network Not Available");
		} else if (!LoginUtils.getInstance().isLogined()) {
			Log.w(TAG, "Account Not Login");
		} else if (!checkUid()) {
			Log.w(TAG, "UID Changed");
		} else {
			String packageName = mRestoreData.packageName;
			// pkInfo is null when the package is not installed, and both branches test for that.
			PackageInfo pkInfo = mAppManager.getPackageInfo(packageName);
			try {
				if (RestoreMetaData.TYPE_DATA.equals(mRestoreData.type)) {
					restoreData(pkInfo);
				} else {
					restoreAPK(pkInfo, packageName);
				}
				result = true;
			} catch (Exception e) {
				LogUtils.printException(e);
			}
		}
		return result;
	}

	@Override
	public String getUid() {
		return mUid;
	}

	private boolean checkUid() {
		String uid = LoginUtils.getInstance().getUID();
		// An empty current uid fails the check even when mUid is also empty.
		return !TextUtils.isEmpty(uid) && uid.equals(mUid);
	}

	private boolean restoreData(PackageInfo pkInfo) throws Exception {
		Log.d(TAG, "restoreData()");
		// Data must match the exact installed version: a backup with code 12 restores onto
		// installed 12, but not onto 13 or onto a missing package.
		if ((pkInfo == null) || (pkInfo.versionCode != mRestoreData.versionCode)) {
			Log.d(TAG, "Data Not Compatible");
		} else {
			mFile = downloadFile();
			if ((mFile != null) && mFile.exists()) {
				disposeFile(mFile);
				// Data files are deleted after processing, unlike downloaded packages, whose path
				// is kept in the table.
				deleteFile();
			}
		}

		return true;
	}

	private boolean restoreAPK(PackageInfo pkInfo, String packageName) throws Exception {
		final String appV = mRestoreData.apkVersion;
		int appCode = 0;
		// the version code follows the '&' in the apk version string
		if(appV.contains("&")) {
			appCode = Integer.parseInt(appV.substring(appV.indexOf("&") + 1, appV.length()));
		}
		// For apkVersion "1.2&120", appCode is 120, so a download happens when the installed code
		// is below 120; without '&' appCode stays 0 and only a missing package triggers a
		// download.
		if ((pkInfo == null) || (appCode > pkInfo.versionCode)) {
			mFile = downloadFile();
			if ((mFile != null) && mFile.exists()) {
				// Two updates keyed by package name: first the download_end state, then the local
				// file path.
				RetoreTable.update(RestoreAdapter.download_end, packageName);
				RetoreTable.update(mFile.getPath(), packageName);
				
				disposeFile(mFile);
			}
		} else {
			// The installed version is the same or newer, so the row is marked installed without
			// downloading.
			RetoreTable.update(RestoreAdapter.installed, packageName);
		}

		return true;
	}

	protected abstract boolean disposeFile(File file);

	/**
	 * Returns null when the target would fall outside the backup folder or the HTTP response is
	 * not OK.
	 */
	private File downloadFile() throws Exception {
		Log.d(TAG, "downloadFile()");
		String folderPath = FileUtils.BACKUP_FOLDER;
		File folder = new File(folderPath);
		if (folder != null && !folder.exists()) {
			folder.mkdirs();
		}
		String filePath = FileUtils.BACKUP_FOLDER + mRestoreData.name;
		Log.d(TAG, "download file path=" + filePath);

		File file = new File(filePath);
		// A name such as "../x" resolves outside the folder and is rejected before anything is
		// deleted or written.
		if (!isInsideFolder(folder, file)) {
			Log.d(TAG, "download file failed");
			return null;
		}
		// Any earlier copy is removed so that receive writes a fresh file.
		if (file != null && file.exists()) {
			Log.d(TAG, "delete existed file -----" + file.getAbsolutePath());
			file.delete();
		}

		HttpRequest request = null;
		try {
			Log.d(TAG, "download:" + mRestoreData.store_uri);
			request = HttpRequest.get(mRestoreData.store_uri).receive(file);
		} catch (Exception e) {
			LogUtils.printException(e);
		} finally {
			try {
				request.disconnect();
			} catch (Exception e) {
				LogUtils.printException(e);
			}
		}
		if ((request != null) && request.ok()) {
			Log.d(TAG, "download file success");
			return new File(filePath);
		} else {
			Log.d(TAG, "download file failed");
			return null;
		}
	}

	/**
	 * The trailing separator stops a sibling such as "/backup2/f" from matching the base
	 * "/backup".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Acts on mFile, so it has meaning only after downloadFile has set it.
	 */
	private void deleteFile() {
		try {
			mFile.delete();
		} catch (Exception e) {
			LogUtils.printException(e);
		}
	}

}
