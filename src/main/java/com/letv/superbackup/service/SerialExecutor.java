/*
 * Handles the messages that ExecutionService queues, all on the single looper thread it was built
 * with, so one backup, restore or photo job finishes before the next starts. handleMessage maps
 * each code to a worker that calls the matching agent singleton. The photo, calendar and contacts
 * workers catch exceptions and post a *_FAILED code back to this same handler, which handles it
 * after any work already queued. The workers end with a call to CmdTransporter.disconnect.
 */
package com.letv.superbackup.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.letv.superbackup.RestoreManager;
import com.letv.superbackup.appinfo.AppInfoItem;
import com.letv.superbackup.interfaces.IBackup;
import com.letv.superbackup.interfaces.IRestore;
import com.letv.superbackup.model.BackupCalendarAgent;
import com.letv.superbackup.model.BackupContactsAgent;
import com.letv.superbackup.model.BackupPhotoAgent;
import com.letv.superbackup.upload.tool.Upload;
import com.letv.superbackup.utils.CmdTransporter;

import java.util.List;
import java.util.Vector;

// NOTE: don't handle async task here
// just handle in the executor thread
public class SerialExecutor extends Handler {

    private static final String TAG = "SerialExecutor";
    /**
     * Message codes shared with ExecutionService. Codes 2 and 3 come from the action_id a caller
     * passes to doRestore. Codes 7 and 10 are posted only from here after a worker throws.
     */
    public static final int MSG_DO_BACKUP = 1;
    public static final int MSG_DO_RESTORE_ALL = 2;
    public static final int MSG_DO_RESTORE_DATA = 3;
   
    
    public static final int MSG_DO_BACKUP_CONTACTS = 4;
    public static final int MSG_DO_BACKUP_CONTACTS_FAILED = 5;
    
    public static final int MSG_DO_BACKUP_CALENDAR = 6;
    public static final int MSG_DO_BACKUP_CALENDAR_FAILED = 7;
    
    public static final int MSG_DO_GET_LAST_BACKUP_CONTACTS_INFO = 8;
    
    public static final int MSG_DO_BACKUP_PHOTO = 9;
    public static final int MSG_DO_BACKUP_PHOTO_FAILED = 10;
    public static final int MSG_DO_DELETE_PHOTO = 11;
    
    public SerialExecutor(Looper looper) {
        super(looper);
    }


    @Override
    public void handleMessage(Message msg) {

        // Any code without a case, including 0, falls to default and is dropped.
        switch(msg.what) {
            case MSG_DO_BACKUP:
                doBackup(msg.obj);
                break;
            case MSG_DO_RESTORE_ALL:
                doRestore(msg.obj, MSG_DO_RESTORE_ALL);
                break;
            case MSG_DO_RESTORE_DATA:
                doRestore(msg.obj, MSG_DO_RESTORE_DATA);
                break;
                
            case MSG_DO_BACKUP_CONTACTS:
                doBackupContacts(msg.getData());
                break;
            case MSG_DO_BACKUP_CONTACTS_FAILED:
                BackupContactsAgent.getInstance().directFailed();
                break;
                
            case MSG_DO_BACKUP_CALENDAR:
                doBackupCalendar(msg.getData());
                break;
            case MSG_DO_BACKUP_CALENDAR_FAILED:
                BackupCalendarAgent.getInstance().directFailed();
                break;

            case MSG_DO_GET_LAST_BACKUP_CONTACTS_INFO:
                getLastContactsBackupInfo();
                break;
            case MSG_DO_BACKUP_PHOTO:
                doBackupPhoto(msg.getData());
                break;
            case MSG_DO_BACKUP_PHOTO_FAILED:
                // Failed photo backups and failed photo deletes both end up here, reported with an
                // empty message string.
                BackupPhotoAgent.getInstance().directResult(Upload.BACKUP_PHOTO_FAILED, "");
                break;
            case MSG_DO_DELETE_PHOTO:
                doDeletePhoto(msg.getData());
                break;
            default:

                break;
        }
    }


    private void doBackup(Object msgObj) {
        Log.d(TAG, "doBackup()");
        // The unchecked cast relies on MSG_DO_BACKUP messages always carrying a Vector<IBackup> in
        // obj.
        Vector<IBackup> mBackupList = (Vector<IBackup>)msgObj;
        IBackup backupProc;
        for(int i = 0; i < mBackupList.size(); i++) {
            backupProc = mBackupList.get(i);
            AppInfoItem appItem = backupProc.doBackup();
            // Statuses 1 and 3 are the ones treated as failure here; any other status leaves the
            // item as it is.
            if(appItem.status == 3
                    || appItem.status == 1) {
                Log.e("=============", "====XXXXXXXXXXXX====" + backupProc.getAppInfoItem().mAppName + "===" + appItem.status);
                // set the status to NONE if backup fail, so can backup again
                backupProc.reNew4fail();
            }
        }

        // disconnect if backup complete
        CmdTransporter.getInstance().disconnect();
    }
    
    
    private void doBackupPhoto(Object msgObj) {
        try {
            BackupPhotoAgent backupPhotoAgent = BackupPhotoAgent.getInstance();
            // msgObj is not read; the agent singleton works from its own state.
            backupPhotoAgent.doBackup();
        } catch (Exception e) {
            e.printStackTrace();
            // Posting the failure code, instead of reporting it directly, means it is handled as a
            // separate message after anything already queued.
            sendEmptyMessage(MSG_DO_BACKUP_PHOTO_FAILED);
        }
        CmdTransporter.getInstance().disconnect();
    }
    
    
    private void doDeletePhoto(Object msgObj) {
        try {
            BackupPhotoAgent backupPhotoAgent = BackupPhotoAgent.getInstance();
            // Delete failures reuse the photo-backup failure code.
            backupPhotoAgent.doDelete();
        } catch (Exception e) {
            e.printStackTrace();
            sendEmptyMessage(MSG_DO_BACKUP_PHOTO_FAILED);
        }
        CmdTransporter.getInstance().disconnect();
    }
    
    private void doBackupCalendar(Object msgObj) { 
        Log.d(TAG, "doBackupCalendar()");
        try {
            Bundle data = (Bundle) msgObj;
            BackupCalendarAgent backupCalendarMgr = BackupCalendarAgent.getInstance();
            // The Bundle from the message is handed to the agent before getMetaDataSource runs.
            backupCalendarMgr.setData(data);
            backupCalendarMgr.getMetaDataSource();
        } catch (Exception e) {
            e.printStackTrace();
            sendEmptyMessage(MSG_DO_BACKUP_CALENDAR_FAILED);
        }
        CmdTransporter.getInstance().disconnect();
    }

    
    private void doBackupContacts(Object msgObj) {
        Log.d(TAG, "doBackupContacts()");
        try {
            Bundle data = (Bundle) msgObj;
            BackupContactsAgent backupContactsMgr = BackupContactsAgent.getInstance();
            // The Bundle carries "fname" and "link_num" as set by
            // ExecutionService.doBackupContacts.
            backupContactsMgr.setData(data);

            // 1.vcard -> json
            // 2.get json
            // 3.saved in cloud
            backupContactsMgr.getMetaDataSource();
        } catch (Exception e) {
            e.printStackTrace();
            sendEmptyMessage(MSG_DO_BACKUP_CONTACTS_FAILED);
        }
        CmdTransporter.getInstance().disconnect();
    }
    
    /**
     * Public, but reached through MSG_DO_GET_LAST_BACKUP_CONTACTS_INFO on the executor thread.
     * Failures are only printed; no failure message is posted.
     */
    public void getLastContactsBackupInfo() {
        Log.d(TAG, "getLastContactsBackupInfo()");

        try {
            BackupContactsAgent backupContactsMgr = BackupContactsAgent.getInstance();
            backupContactsMgr.getLastBackupInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        CmdTransporter.getInstance().disconnect();
    }
    
    private void doRestore(Object msgObj, int action_id) {
        Log.d(TAG, "doRestore()");
        // TODO handle not login error

        List<IRestore> mRestoreList = (List<IRestore>) msgObj;
        IRestore restoreProc;

        // Tasks run in list order, and the first failure stops the rest.
        boolean hasTaskFailed = false;
        RestoreManager restoreManager = RestoreManager.getInstance();
        String curRestoreUid = null;
        for(int i = 0; i < mRestoreList.size(); i++) {
            restoreProc = mRestoreList.get(i);
            curRestoreUid = restoreProc.getUid();
            // no need to go through all task once fail
            if(!restoreProc.doRestore()) {
                hasTaskFailed = true;
                break;
            }
        }
        // The uid is recorded only when every task succeeded and the list was non-empty. If tasks
        // A, B and C all succeed, C's uid is stored. If B fails, nothing is stored. An empty list
        // leaves the previous value in place.
        if(!hasTaskFailed && mRestoreList.size() != 0) {
            restoreManager.setLastRestoreUid(curRestoreUid);
        }

        CmdTransporter.getInstance().disconnect();
    }

    
}
