/*
 * Backs up one installed app's APK to the cloud. doBackup posts a signed request describing the
 * app, parses the reply into BackupMetaData, checks that upload URL, key and token are present,
 * then starts an Upload with this object as its callback. Each failure before or while starting
 * the upload goes through reNew4fail. Upload progress arrives as JSON in callback(String), is
 * written into the shared AppInfoItem and reported through onUploadRefresh.
 */
package com.letv.superbackup.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.letv.superbackup.App;
import com.letv.superbackup.appinfo.AppInfoItem;
import com.letv.superbackup.appinfo.AppInfoManager;
import com.letv.superbackup.database.BackupTable;
import com.letv.superbackup.interfaces.IBackup;
import com.letv.superbackup.interfaces.OnUploadRefreshListener;
import com.letv.superbackup.protocol.LetvSign;
import com.letv.superbackup.transport.HttpPostUtil;
import com.letv.superbackup.upload.tool.ICallBack;
import com.letv.superbackup.upload.tool.Upload;
import com.letv.superbackup.utils.DebugLog;
import com.letv.superbackup.utils.Tools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupAgent implements IBackup, ICallBack {
	protected static final String TAG = "BackupAgent";

	protected Context context;
	protected AppInfoManager mAppInfoManager;
	/**
	 * Passed back unchanged in every onUploadRefresh call so the listener can tell which item
	 * changed.
	 */
	protected int position;
	protected OnUploadRefreshListener onUploadRefreshListener;
	protected AppInfoItem appInfoItem;

	public BackupAgent(int aPosition, AppInfoItem aAppInfoItem, OnUploadRefreshListener onUploadRefreshListener) {
		this.position = aPosition;
		this.appInfoItem = aAppInfoItem;
		this.onUploadRefreshListener = onUploadRefreshListener;
		this.context = App.getInstance().getApplicationContext();
		this.mAppInfoManager = AppInfoManager.getInstance();
	}

	@Override
	public AppInfoItem doBackup() {
		final String source;
		try {
			source = getMetaDataSource();
			Log.d(TAG, source);
		} catch (Exception e) {
			reNew4fail();
			return appInfoItem;
		}
		if (TextUtils.isEmpty(source)) {
			reNew4fail();
			return appInfoItem;
		}
		BackupMetaData metaData;
		try {
			metaData = this.parseMetaData(source);
		} catch (Exception e) {
			reNew4fail();
			return appInfoItem;
		}
		
		if (metaData == null) {
			reNew4fail();
			return appInfoItem;
		}
		if (TextUtils.isEmpty(metaData.uploadURL)
				|| TextUtils.isEmpty(metaData.appKey)
				|| TextUtils.isEmpty(metaData.uploadToken)) {
			reNew4fail();
			return appInfoItem;
		}
		this.doUpload(metaData, appInfoItem);
		return appInfoItem;
	}

	@Override
	public void reNew4fail() {
		// Status 1 marks failure both in the table row and on the item; progress -2 is the failure
		// value the listener sees, the same value callback sets for code -30.
		BackupTable.update(1, appInfoItem.mPackageName);
		appInfoItem.mAppprogress = -2;
		appInfoItem.status = 1;
		onUploadRefreshListener.onUploadRefresh(position, appInfoItem, this);
	}

	private String getMetaDataSource() throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("type", "1");
		params.put("package", appInfoItem.mPackageName);
		params.put("apk_name", appInfoItem.mAppName);
		params.put("file_name", appInfoItem.mAppName + ".apk");

		// Joins the helper's version text and the version code: a version text of 1.2 with code 12
		// gives V1.2&12.
		String ueVersionName = "V" + Tools.getApkVersionName(appInfoItem.mVersionName) + "&" + appInfoItem.mVersionCode ;
		params.put("apk_v", ueVersionName);
		// The icon travels as Base64 text inside the signed parameters.
		params.put("icon", Tools.drawableToBase64(appInfoItem.mAppIcon));
		String paramString = LetvSign.signForParams(params, context);

		String source = HttpPostUtil.doPost(
				"http://cloud-sync.example/cloudsync/backup/index", paramString);
		return source;
	}

	private BackupMetaData parseMetaData(String source) {
		return BackupMetaDataParser.getInstance().parse(source);
	}

	private boolean doUpload(BackupMetaData metaData, AppInfoItem appInfoItem) {
		boolean result = true;
		if (metaData != null) {
			Upload upload = new Upload(metaData.uploadURL,
					metaData.appKey, metaData.uploadToken);
			upload.setCb(this);
			upload.setBackupType(Upload.BACKUP_TYPE_APP);
			try {
				upload.beginUpload(appInfoItem.mSrcPath);
			} catch (Exception e) {
				e.printStackTrace();
				// stopUpload runs before reNew4fail, so the failure is reported only after the
				// transfer is shut down.
				upload.stopUpload();
				reNew4fail();
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public void callback(String progress) {
		int mProgress = 0;

		DebugLog.logd("打印要上传的进度=" + progress);
		JSONObject json;
		try {
			json = new JSONObject(progress);
			// Code 0 carries a percentage in msg, 10 and 30 mark completion, and -30 marks
			// failure; any other code leaves progress at 0 and status untouched but still
			// notifies.
			int code = json.optInt("code");
			if (code == 0) {
				String msg = json.optString("msg");
				// Drops the fractional part before parsing: msg 45.6 becomes 45, while 120 parses
				// whole and is then capped to 100.
				int index = msg.lastIndexOf(".");
				if (index != -1) {
					msg = msg.substring(0, index);
				}
				mProgress = Integer.valueOf(msg);
				if (mProgress > 100) {
					mProgress = 100;
				}
			} else if (code == 10) {
				mProgress = 100;
				appInfoItem.status = 2;
				BackupTable.update(2,
						appInfoItem.mPackageName);
			} else if (code == 30) {
				mProgress = 100;
				appInfoItem.status = 2;
				BackupTable.update(2,
						appInfoItem.mPackageName);
			} else if (code == -30) {
				mProgress = -2;
				appInfoItem.status = 1;
				BackupTable.update(1,
						appInfoItem.mPackageName);
			}
			appInfoItem.mAppprogress = mProgress;
			onUploadRefreshListener.onUploadRefresh(position, appInfoItem, this);
		} catch (JSONException e) {
			// A body that is not JSON counts as a failed upload.
			reNew4fail();
		}
	}

	@Override
	public void callback(String status, String length) {

	}

	public OnUploadRefreshListener getOnUploadRefreshListener() {
		return onUploadRefreshListener;
	}

	@Override
	public void setOnUploadRefreshListener(
			OnUploadRefreshListener onUploadRefreshListener) {
		this.onUploadRefreshListener = onUploadRefreshListener;
	}

	@Override
	public AppInfoItem getAppInfoItem() {
		return appInfoItem;
	}

	@Override
	public void setAppInfoItem(AppInfoItem appInfoItem) {
		this.appInfoItem = appInfoItem;
	}

}
