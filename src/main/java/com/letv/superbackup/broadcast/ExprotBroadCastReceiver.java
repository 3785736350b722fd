/*
 * Forwards each broadcast it receives to BackupManager.backupContacts, passing the intent
 * unchanged and without checking its action. The two constants name the success and failure
 * actions of a contacts vCard export.
 */
package com.letv.superbackup.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.letv.superbackup.BackupManager;

public class ExprotBroadCastReceiver extends BroadcastReceiver {
    /**备份联系人成功action*/
    public final static String BACKUP_CONTACTS_SUCCESS = "android.intent.action.exporting.vCard.success";
    
    /**备份联系人失败action*/
    public final static String BACKUP_CONTACTS_FAILED = "android.intent.action.exporting.vCard.failed";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every intent goes through, so BackupManager is left to tell success from failure using
        // the intent's action.
        BackupManager.getInstance().backupContacts(intent);
    }

}
