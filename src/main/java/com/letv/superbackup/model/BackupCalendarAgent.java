/*
 * Uploads a calendar file to the cloud in two asynchronous steps and reports every outcome as a
 * string to one OnBackupCalendarCompleteListener. setData must run before getMetaDataSource, since
 * it supplies the context, file name and schedule count the request needs. The listener must be
 * set before any step, because it is called without a null check. getMetaDataSource sends a signed
 * GET whose JSON reply reaches doBackup through ResponseHandlerBackupCalendarInit, which parses
 * upload metadata for doUpload; progress is forwarded through callback(String) and failures are
 * reported as Upload.BACKUP_CONTACTS_FAILED.
 */
package com.letv.superbackup.model;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.letv.superbackup.App;
import com.letv.superbackup.interfaces.OnBackupCalendarCompleteListener;
import com.letv.superbackup.protocol.LetvSign;
import com.letv.superbackup.upload.tool.ErrorValue;
import com.letv.superbackup.upload.tool.ICallBack;
import com.letv.superbackup.upload.tool.Upload;
import com.letv.superbackup.utils.LogUtils;
import com.letv.superbackup.utils.LoginUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class BackupCalendarAgent implements ICallBack {
	protected static final String TAG = "BackupCalendarAgent";
	private static BackupCalendarAgent mInstance;
	protected Context context;
	private String fname;
	private String schedule_num;
	// 2.定义一个回调接口的引用
	private OnBackupCalendarCompleteListener onBackupCalendarCompleteListener;

	public OnBackupCalendarCompleteListener getOnBackupCalendarCompleteListener() {
		return onBackupCalendarCompleteListener;
	}

	public void setOnBackupCalendarCompleteListener(OnBackupCalendarCompleteListener onBackupCalendarCompleteListener) {
		this.onBackupCalendarCompleteListener = onBackupCalendarCompleteListener;
	}

	/**
	 * Synchronized lazy creation gives callers one shared agent, though the public constructor
	 * still allows separate instances.
	 */
	public static synchronized BackupCalendarAgent getInstance() {
		if (mInstance == null) {
			mInstance = new BackupCalendarAgent();
		}
		return mInstance;
	}

	public BackupCalendarAgent() {
	}

	/**
	 * Reports failure straight to the listener without sending any request.
	 */
	public void directFailed() {
		onBackupCalendarCompleteListener.onBackupCalendarComplete(Upload.BACKUP_CONTACTS_FAILED);
	}

	public void setData(Bundle bundle) {
		this.context = App.getInstance().getApplicationContext();
		this.fname = bundle.getString("fname");
		this.schedule_num = bundle.getString("schedule_num");

	}

	/**
	 * 这里获取上传的元数据和初始化操作
	 * 
	 * @throws Exception
	 */
	public void getMetaDataSource() throws Exception {
		AsyncHttpClient client = new AsyncHttpClient();
		String sso_tk = LoginUtils.getInstance().getSSoTk();
		String ua = LoginUtils.getInstance().getUID();
		// getDeviceId needs the phone-state permission and may return null on devices without
		// telephony; the value is sent as uniqid.
		String uniqid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		String dname = Build.MODEL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("sso_tk", sso_tk);
		params.put("ua", ua);
		params.put("uniqid", uniqid);
		params.put("dname", dname);
		params.put("fname", fname);
		params.put("schedule_num", schedule_num);

		// The signed parameter string becomes the query, and the reply is handled asynchronously
		// by ResponseHandlerBackupCalendarInit.
		String url = "http://cloud-sync.example/vcalendar/calendar/backup?" + LetvSign.signForParams(params, context);
		client.get(context, url, new ResponseHandlerBackupCalendarInit());
	}

	/**
	 * 这个方法解析元数据,应该方法到解析类里面
	 */
	private BackupMetaData parseMetaData(String source) {
		return BackupContactsMetaDataParser.getInstance().parse(source);
	}

	/**
	 * 将帐号初始化的json数据传递到这里，进行解析
	 * 
	 * @param response 帐号初始化的json数据
	 */
	public boolean doBackup(JSONObject response) {
		// Returns true on every path; success or failure reaches the caller only through the
		// listener.
		String source = "";
		try {
			source = response.toString();
			Log.d(TAG, source);
		} catch (Exception e) {
			LogUtils.printException(e);
			// 3.通知结果
			onBackupCalendarCompleteListener.onBackupCalendarComplete(Upload.BACKUP_CONTACTS_FAILED);
			return true;
		}
		if (TextUtils.isEmpty(source)) {
			Log.w(TAG, "meta data source is empty");
			// 3.通知结果
			onBackupCalendarCompleteListener.onBackupCalendarComplete(Upload.BACKUP_CONTACTS_FAILED);
			return true;
		}
		BackupMetaData metaData;
		try {
			metaData = this.parseMetaData(source);
		} catch (Exception e) {
			LogUtils.printException(e);
			// 3.通知结果
			onBackupCalendarCompleteListener.onBackupCalendarComplete(Upload.BACKUP_CONTACTS_FAILED);
			return true;
		}
		if (metaData == null) {
			Log.w(TAG, "metaData is null");
			// 3.通知结果
			onBackupCalendarCompleteListener.onBackupCalendarComplete(Upload.BACKUP_CONTACTS_FAILED);
			return true;
		}
		// doUpload returns false for missing upload fields or a failed start, and the failure is
		// reported here once.
		if (!doUpload(metaData)) {
			onBackupCalendarCompleteListener.onBackupCalendarComplete(Upload.BACKUP_CONTACTS_FAILED);
		}
		return true;
	}

	/**
	 * 进行上传处理<li/>所有参数都是从元数据中获得
	 */
	private boolean doUpload(BackupMetaData metaData) {
		boolean result = false;
		if (metaData != null) {
			// A missing upload URL, key or token returns false without notifying, leaving the
			// report to doBackup.
			if (TextUtils.isEmpty(metaData.uploadURL)
					|| TextUtils.isEmpty(metaData.appKey)
					|| TextUtils.isEmpty(metaData.uploadToken)) {
				return result;
			}
			Upload upload = new Upload(metaData.uploadURL, metaData.appKey,
					metaData.uploadToken);
			upload.setCb(this);
			// fname serves both as the request's file name parameter and as the argument to
			// beginUpload.
			upload.setBackupType(Upload.BACKUP_TYPE_CALENDAR);
			try {
				// some chips did not reach the cloud; doBackup reports the failure
				result = upload.beginUpload(fname) != ErrorValue.EUPLOADFAULURE;
			} catch (Exception e) {
				e.printStackTrace();
				// doBackup reports the failure
				upload.stopUpload();
			}

		}else{
    		onBackupCalendarCompleteListener.onBackupCalendarComplete(Upload.BACKUP_CONTACTS_FAILED);
		}
		return result;
	}

	@Override
	public void callback(String mProgress, String length) {

	}

	@Override
	public void callback(String progress) {
		// Progress strings from Upload are passed on untouched, so the listener has to parse them
		// itself.
		onBackupCalendarCompleteListener.onBackupCalendarComplete(progress);
	}

	/**
	 * Maps the metadata request's HTTP result: a JSON success continues to doBackup, and a failure
	 * with a JSON error body reports failure.
	 */
	class ResponseHandlerBackupCalendarInit extends JsonHttpResponseHandler {
		// 成功
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			BackupCalendarAgent.this.doBackup(response);
		}

		// 失败
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			onBackupCalendarCompleteListener.onBackupCalendarComplete(Upload.BACKUP_CONTACTS_FAILED);
		}
	}

}
