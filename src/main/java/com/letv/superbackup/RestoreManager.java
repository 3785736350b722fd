/*
 * Singleton that talks to the cloud backup service for restores. restore() fetches the logged-in
 * user's file list over HTTP and parses it into mList. submitRestoreService() marks the chosen
 * entries as started in RetoreTable and sends restore agents for APK entries to
 * ExecutionServiceManager. Both do nothing unless a user is logged in with a non-empty UID, and
 * the constructor reads App.getInstance(), so the Application must exist first.
 */
package com.letv.superbackup;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.letv.superbackup.adapter.RestoreAdapter;
import com.letv.superbackup.database.RetoreTable;
import com.letv.superbackup.interfaces.IRestore;
import com.letv.superbackup.model.ApkRestoreAgent;
import com.letv.superbackup.model.RestoreAgent;
import com.letv.superbackup.model.RestoreMetaData;
import com.letv.superbackup.model.RestoreMetaDataParser;
import com.letv.superbackup.service.ExecutionServiceManager;
import com.github.kevinsawicki.http.HttpRequest;
import com.letv.superbackup.utils.IRefresh;
import com.letv.superbackup.utils.LogUtils;
import com.letv.superbackup.utils.LoginUtils;
import com.letv.superbackup.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class RestoreManager {
    private static final String TAG = "RestoreManager";

    private Context mContext;

    private List<RestoreMetaData> mList;

    private static RestoreManager mInstance;

    public static final int RESTORE_DATA = 1;
    public static final int RESTORE_HYBRID = 2;

    private String mLastRestoreUid = null;


	public synchronized static RestoreManager getInstance() {
        if (mInstance == null) {
            mInstance = new RestoreManager();
        }
        return mInstance;
    }

    public String getLastRestoreUid() {
        return mLastRestoreUid;
    }

    public void setLastRestoreUid(String mLastRestoreUid) {
        this.mLastRestoreUid = mLastRestoreUid;
    }

    private RestoreManager() {
        mContext = App.getInstance().getApplicationContext();
    }

    /**
     * Blocks until the server answers; reached through CommandDispatcher, it runs on AppManager's
     * background thread. Returns at once when there is no network connection.
     */
    public void restore() {
        if (!NetworkUtils.isNetworkAvailable(mContext)) { return; }
        String uid = null;
        // 判断是否登陆
        if (LoginUtils.getInstance().isLogined()) {
            uid = LoginUtils.getInstance().getUID();
        }
        if (TextUtils.isEmpty(uid)) {
            Log.d(TAG, "UID Empty");
        } else {
            // 用户已登陆,取登陆key
            String ssotk = LoginUtils.getInstance().getSSoTk();
            StringBuilder requeststr = new StringBuilder();
            requeststr
                .append("https://cloud.example/backup/api/filelist?")
                .append("token=")
                .append(ssotk)
                .append("&uid=").append(uid)
                .append("&ua=3")
            ;
            Log.d(TAG, "request filelist uid=" + uid);
            HttpRequest req = null;
            String response = null;
            try {
                // Any status other than 200 is thrown as an exception so it takes the same logging
                // path as I/O errors, leaving response null; finally closes the connection in
                // every case.
                req = HttpRequest.get(requeststr.toString());
                Log.d(TAG, "response code=" + req.code());
                if (req.ok()) {
                    response = req.body();
                } else {
                    throw new Exception(req.message());
                }
            } catch (Exception e) {
                LogUtils.printException(e);
            } finally {
                if (req != null) {
                    req.disconnect();
                }
            }

            // mList is replaced only when a non-empty body parses; after a failed request or a
            // parse error the previous list stays.
            if (!TextUtils.isEmpty(response)) {
                try {
                    Log.d(TAG, response);
                    mList = RestoreMetaDataParser.getInstance().parse(response);
                } catch (Exception e) {
                    Log.e(TAG, String.valueOf(e));
                }
            }
            Log.d(TAG, "restore filelist size:" + (mList != null ? mList.size() : 0));
        }
    }

    /**
     * @param type
     *            还原类型
     * @param data
     *            待还原列表
     * @param mIRefresh
     *            刷新接口
     */
    public void submitRestoreService(int type, List<RestoreMetaData> data, Activity mActivity, IRefresh mIRefresh) {
        List<IRestore> restoreList = new ArrayList<IRestore>();
        String uid = null;
        // 判断是否登陆
        if (LoginUtils.getInstance().isLogined()) {
            uid = LoginUtils.getInstance().getUID();
        }
        // With no logged-in UID the method returns without touching the table, the refresher or
        // the service.
        if (!TextUtils.isEmpty(uid)) {

            RestoreAgent apkRestoreAgent;
            // Every entry, whatever its type, has its RetoreTable row replaced with state
            // download_start, but only TYPE_APK entries get an ApkRestoreAgent. Example: [APK X,
            // other Y] writes two rows and queues one agent.
            for (int i = 0; i < data.size(); i++) {
                RestoreMetaData metaData = data.get(i);

                RetoreTable.delete(metaData.packageName);
                metaData.state = RestoreAdapter.download_start;
                RetoreTable.insert(metaData);

                if (RestoreMetaData.TYPE_APK.equals(metaData.type)) {
                    apkRestoreAgent = new ApkRestoreAgent(uid, metaData, mActivity);
                    restoreList.add(apkRestoreAgent);
                }
            }
            // The refresh runs after the rows are written, even when no agent was created; the
            // service is called only for a non-empty list, always with RESTORE_HYBRID.
            if (mIRefresh != null) {
                mIRefresh.refreshNew();
            }
            Log.d(TAG, "restore task size:" + restoreList.size());
            if (restoreList.size() > 0) {
                // 通知Service进行还原
                ExecutionServiceManager.getInstance().doRestore(restoreList, RESTORE_HYBRID, mActivity);
            }
        }
    }

    /**
     * @param type
     *            还原类型
     */
    public void submitRestoreService(int type) {
        Log.d(TAG, "submitRestoreService() type=" + type);

    }
}
