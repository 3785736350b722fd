/*
 * Runs a contacts backup in two network steps through one shared instance. setData stores the file
 * name and link count from a Bundle. getMetaDataSource sends a signed GET carrying the login
 * token, user id, device id and model, and its JSON reply goes to doBackup, which parses it into
 * upload credentials and starts an Upload of the file. Failures on this path are reported to the
 * registered listener as Upload.BACKUP_CONTACTS_FAILED, while a started upload reports its own
 * result through callback(String). Because fname, link_num, context and the listener live on the
 * shared instance, setData and setOnBackupContactsCompleteListener must run before
 * getMetaDataSource.
 */
package com.letv.superbackup.model;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.letv.superbackup.App;
import com.letv.superbackup.interfaces.OnBackupContactsCompleteListener;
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

/**
 * Implements ICallBack so that the Upload started in doUpload can hand its result back to this
 * agent.
 */
public class BackupContactsAgent implements ICallBack {
    protected static final String TAG = "BackupContactsAgent";
    /**
     * Request tags passed to ResponseHandlerBackupContactsInit so that one handler class can tell
     * which request a reply belongs to.
     */
    public static final int BACKUP_TYPE_INIT = 1;
    public static final int LAST_BACKUP_INFO = 2;
    private static BackupContactsAgent mInstance;
    protected Context context;
    private String fname;
    private String link_num;
    private OnBackupContactsCompleteListener onBackupContactsCompleteListener;

    public OnBackupContactsCompleteListener getOnBackupContactsCompleteListener() {
        return this.onBackupContactsCompleteListener;
    }

    public void setOnBackupContactsCompleteListener(OnBackupContactsCompleteListener backupContactsCompleteListener) {
        this.onBackupContactsCompleteListener = backupContactsCompleteListener;
    }

    /**
     * Lazily creates the single instance; synchronized so that two threads making the first call
     * at once cannot build two agents with separate state.
     */
    public synchronized static BackupContactsAgent getInstance() {
        if (mInstance == null) {
            mInstance = new BackupContactsAgent();
        }
        return mInstance;
    }

    private BackupContactsAgent() {
    }

    /**
     * Reports failure straight to the listener without any network call, so the listener must
     * already be set.
     */
    public void directFailed() {
        onBackupContactsCompleteListener.onBackupContactsComplete(Upload.BACKUP_CONTACTS_FAILED);
    }

    /**
     * Must run before getMetaDataSource, which reads context, fname and link_num. A missing
     * link_num becomes the string "-1"; a value of 42 becomes "42".
     */
    public void setData(Bundle data) {
        this.context = App.getInstance().getApplicationContext();
        this.fname = data.getString("fname");
        this.link_num = String.valueOf(data.getInt("link_num", -1));
    }

    /**
     * The request is asynchronous: this returns once it is queued, and the reply later reaches
     * ResponseHandlerBackupContactsInit tagged BACKUP_TYPE_INIT, which passes it to doBackup.
     */
    public void getMetaDataSource() throws Exception {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String sso_tk = LoginUtils.getInstance().getSSoTk();
        String uid = LoginUtils.getInstance().getUID();
        String uniqid = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE))
                .getDeviceId();
        String dname = Build.MODEL;
        Map<String, String> params = new HashMap<>();
        params.put("sso_tk", sso_tk);
        params.put("ua", uid);
        params.put("uniqid", uniqid);
        params.put("dname", dname);
        params.put("fname", this.fname);
        params.put("link_num", this.link_num);
        // The query string that LetvSign.signForParams builds from params is appended after the
        // "?".
        String url = "http://cloud.example/vcard/backup/index?" + LetvSign.signForParams(params, context);
        httpClient.get(context, url, new ResponseHandlerBackupContactsInit(BACKUP_TYPE_INIT));
    }

    /**
     * Sets context itself, so unlike getMetaDataSource it does not depend on setData; it sends
     * only the credentials and device id, without fname or link_num.
     */
    public void getLastBackupInfo() throws Exception {
        context = App.getInstance().getApplicationContext();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        String sso_tk = LoginUtils.getInstance().getSSoTk();
        String uid = LoginUtils.getInstance().getUID();
        String uniqid = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE))
                .getDeviceId();
        Map<String, String> params = new HashMap<>();
        params.put("sso_tk", sso_tk);
        params.put("ua", uid);
        params.put("uniqid", uniqid);
        String url = "http://cloud.example/vcard/recover/last?" + LetvSign.signForParams(params, context);
        httpClient.get(context, url, new ResponseHandlerBackupContactsInit(LAST_BACKUP_INFO));
    }

    class ResponseHandlerBackupContactsInit extends JsonHttpResponseHandler {
        int backupType;

        public ResponseHandlerBackupContactsInit(int backupType) {
            this.backupType = backupType;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (backupType == BACKUP_TYPE_INIT)
                doBackup(response);
            if (backupType == LAST_BACKUP_INFO) {

            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, JSONObject errorResponse) {
            if (backupType == BACKUP_TYPE_INIT) {
                onBackupContactsCompleteListener.onBackupContactsComplete(Upload.BACKUP_CONTACTS_FAILED);
            }
            if (backupType == LAST_BACKUP_INFO) {

            }
        }
    }

    /**
     * Uses the contacts parser, which reads the upload URL under the key "uploadUrl".
     */
    private BackupMetaData parseMetaData(String source) {
        return BackupContactsMetaDataParser.getInstance().parse(source);
    }

    /**
     * Always returns true; the outcome goes only to the listener. Each failure on the way
     * (unreadable reply, parse error, null metadata, upload not started) reports
     * BACKUP_CONTACTS_FAILED, while success is reported later by Upload through callback(String).
     */
    public boolean doBackup(JSONObject response) {
        String metaDataSource = null;
        try {
            metaDataSource = response.toString();
            // the response carries the upload token, so only its size is logged
            Log.d(TAG, "meta data source length: " + metaDataSource.length());
        } catch (Exception e) {
            LogUtils.printException(e);
            onBackupContactsCompleteListener.onBackupContactsComplete(Upload.BACKUP_CONTACTS_FAILED);
            return true;
        }
        if (TextUtils.isEmpty(metaDataSource)) {
            Log.w(TAG, "meta data source is empty");
            onBackupContactsCompleteListener.onBackupContactsComplete(Upload.BACKUP_CONTACTS_FAILED);
        } else {
            BackupMetaData metaData = null;
            try {
                metaData = parseMetaData(metaDataSource);
            } catch (Exception e) {
                LogUtils.printException(e);
                onBackupContactsCompleteListener.onBackupContactsComplete(Upload.BACKUP_CONTACTS_FAILED);
                return true;
            }
            if (metaData == null) {
                Log.w(TAG, "metaData is null");
                onBackupContactsCompleteListener.onBackupContactsComplete(Upload.BACKUP_CONTACTS_FAILED);
            } else {
                if (!(doUpload(metaData))) {
                    onBackupContactsCompleteListener.onBackupContactsComplete(Upload.BACKUP_CONTACTS_FAILED);
                }
            }
        }
        return true;
    }

    /**
     * Returns true only when all three credentials are non-empty and beginUpload does not return
     * EUPLOADFAULURE. A reply of {"errorCode":1} leaves the credentials null, so no Upload is
     * created and false is returned for doBackup to report.
     */
    private boolean doUpload(BackupMetaData metaData) {
        boolean is_upload = false;
        if (metaData != null) {
            if (!TextUtils.isEmpty(metaData.uploadURL)
                    && !TextUtils.isEmpty(metaData.appKey)
                    && !TextUtils.isEmpty(metaData.uploadToken)) {
                Upload send = new Upload(metaData.uploadURL,
                        metaData.appKey, metaData.uploadToken);
                // Routes the upload's final result string to callback(String) below.
                send.setCb(this);
                send.setBackupType(Upload.BACKUP_TYPE_CONTACTS);
                try {
                    // some chips did not reach the cloud; doBackup reports the failure
                    is_upload = send.beginUpload(this.fname) != ErrorValue.EUPLOADFAULURE;
                } catch (Exception e) {
                    e.printStackTrace();
                    // doBackup reports the failure
                    send.stopUpload();
                }
            }
        } else {
            onBackupContactsCompleteListener.onBackupContactsComplete(Upload.BACKUP_CONTACTS_FAILED);
        }
        return is_upload;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.letv.superbackup.upload.tool.ICallBack#callback(java.lang.String)
     */
    @Override
    public void callback(String result) {
        // Passes the Upload's result string to the listener unchanged.
        this.onBackupContactsCompleteListener.onBackupContactsComplete(result);
    }

    @Override
    public void callback(String str, String url) {

    }

}
