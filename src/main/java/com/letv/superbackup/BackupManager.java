/*
 * Singleton that turns a list of apps into backup tasks. It prunes the shared static task vector,
 * records each app's state in BackupTable, wraps new work in BackupAgent objects and hands the
 * whole vector to ExecutionServiceManager. The vector is created in getInstance(), so
 * getBackupList() returns null until getInstance() has run.
 */
package com.letv.superbackup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.letv.superbackup.appinfo.AppInfoItem;
import com.letv.superbackup.database.BackupTable;
import com.letv.superbackup.interfaces.IBackup;
import com.letv.superbackup.interfaces.OnUploadRefreshListener;
import com.letv.superbackup.model.BackupAgent;
import com.letv.superbackup.service.ExecutionServiceManager;
import com.letv.superbackup.utils.Tools;

import java.util.List;
import java.util.Vector;

public class BackupManager {
    private static final String TAG = "BackupManager";

    private static BackupManager mInstance;

    private static Vector<IBackup> backupList;


    public synchronized static BackupManager getInstance() {
        if (mInstance == null) {
            mInstance = new BackupManager();
            backupList = new Vector<IBackup>();
        }
        return mInstance;
    }

    private BackupManager() {
    }

    public static Vector<IBackup> getBackupList() {
        return backupList;
    }

    public static void setBackupList(Vector<IBackup> backupList) {
        BackupManager.backupList = backupList;
    }

    /** 删除照片 */
    public void deletePhoto(Bundle bundle) {
        ExecutionServiceManager.getInstance().doDeletePhoto(bundle);
    }

    /** 备份照片 */
    public void backupPhoto(Bundle bundle) {
        ExecutionServiceManager.getInstance().doBackupPhoto(bundle);
    }

    /** 备份日历 */
    public void backupCalendar(Bundle bundle) {
        ExecutionServiceManager.getInstance().doBackupCalendar(bundle);
    }

    /** 获取联系人备份信息 */
    public void getLastContactsBackupInfo() {
        ExecutionServiceManager.getInstance().getLastContactsBackupInfo();
    }

    /**
     * 备份联系人
     * @param intent
     */
    public void backupContacts(Intent intent) {
        ExecutionServiceManager.getInstance().doBackupContacts(intent);
    }

    public void backup(List<AppInfoItem> appInfoItems, OnUploadRefreshListener listener) {
        // 备份任务列表
        if (backupList != null) {
            Vector<IBackup> mIBackupTemp = new Vector<IBackup>();
            // Keeps only the queued tasks whose stored status is 3 and removes the rest, so a task
            // from an earlier call is resubmitted only while its row still has status 3.
            for (IBackup mIBackup : backupList) {
                int status = BackupTable.queryStatus(mIBackup.getAppInfoItem().mPackageName);
                if (status != 3) {
                    mIBackupTemp.add(mIBackup);
                }
            }
            backupList.removeAll(mIBackupTemp);
        }

        for (int i = 0; i < appInfoItems.size(); i++) {
            AppInfoItem appInfoItem = appInfoItems.get(i);

            boolean isInstall = Tools.isInstall(App.getInstance(), appInfoItem.mPackageName);

            // An app that is no longer installed gets progress -2 and its row replaced with status
            // 1; no task is created for it.
            if(!isInstall){
                // 应用可能已被卸载，记录备份失败
                appInfoItem.mAppprogress = -2;
                BackupTable.delete(appInfoItem.mPackageName);
                appInfoItem.status = 1;
                BackupTable.insert(appInfoItem);
            }else{
                int status = BackupTable.queryStatus(appInfoItem.mPackageName);
                // An app already stored with status 3 or 2 only has its date refreshed, which also
                // stops a task still in the vector from being added twice. Any other status
                // replaces the row with status 3 and the current date and queues a BackupAgent.
                // Example: input [A uninstalled, B stored 2, C stored 0] gives A status 1, skips
                // B, and builds one agent for C with index 2, its position in the input list.
                if (status == 3 || status == 2) {
                    BackupTable.update(Tools.formatDateString(App.getInstance(), System.currentTimeMillis()), appInfoItem.mPackageName);
                    continue;
                } else {
                    BackupTable.delete(appInfoItem.mPackageName);
                    appInfoItem.status = 3;
                    appInfoItem.mAppDate = Tools.formatDateString(App.getInstance(), System.currentTimeMillis());
                    BackupTable.insert(appInfoItem);
                }
                IBackup apkBackup = new BackupAgent(i, appInfoItem, listener);
                backupList.add(apkBackup);
            }
        }
        // 展现上传壳子
        listener.onUploadRefresh(-1, null, null);

        // The listener is called with -1 before this check even when nothing is queued, so it must
        // not be null. The whole vector, including the tasks kept from earlier, goes to the
        // service.
        if (backupList.size() > 0) {
            Log.d(TAG, "ready to backup task size:" + backupList.size());
            ExecutionServiceManager.getInstance().doBackup(backupList);
        }
    }

}
