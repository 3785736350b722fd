/*
 * Runs backup, restore and photo work on one background HandlerThread, so requests do not block
 * the caller and run one at a time in the order they were sent. Clients bind, get the service
 * through ExecutionBinder, and call the do* methods. Each of these packs its arguments into a
 * Message for a SerialExecutor on that thread. The Handler only exists after onCreate, so these
 * methods rely on the service having been created.
 */
package com.letv.superbackup.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.letv.superbackup.broadcast.ExprotBroadCastReceiver;
import com.letv.superbackup.interfaces.IBackup;
import com.letv.superbackup.interfaces.IRestore;

import java.util.List;
import java.util.Vector;

public class ExecutionService extends Service {

    private static final String TAG = "ExecutionService";
    
    private HandlerThread mThread;
    private Handler mHandler;

    private final IBinder mBinder = new ExecutionBinder();

    public ExecutionService() {}

    @Override
    public void onCreate() {
        super.onCreate();
        
        mThread = new HandlerThread("AppManager.Loader", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper is called. Every message sent below is
        // queued on its looper and handled in arrival order.
        mThread.start();

        //handler instance in thread
        mHandler = new SerialExecutor(mThread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper discards any messages still queued, so pending backups or restores
        // do not run.
        mThread.quit();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // START_STICKY asks the system to recreate the service if its process is killed.
        return Service.START_STICKY;
    }

    @Override 
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * This is a same-process binder. Callers cast the IBinder from onServiceConnected to this
     * class and get the service object directly.
     */
    public class ExecutionBinder extends Binder {
        public ExecutionService getService() {
            return ExecutionService.this;
        }
    }


    public void doBackup(Vector<IBackup> backupList) {
        Message msg = mHandler.obtainMessage();
        msg.what = SerialExecutor.MSG_DO_BACKUP;
        // The list itself goes into obj, and SerialExecutor casts it back to Vector<IBackup>.
        msg.obj = backupList;
        mHandler.sendMessage(msg);
    }

    public void doBackupCalendar(Bundle data) {
        Message msg = mHandler.obtainMessage();
        msg.what = SerialExecutor.MSG_DO_BACKUP_CALENDAR;
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    public void doBackupContacts(Intent intent) {
        Message msg = mHandler.obtainMessage();
        // SerialExecutor reads the Bundle from getData, not the Intent in obj. A missing
        // "link_num" extra becomes -1.
        if(ExprotBroadCastReceiver.BACKUP_CONTACTS_SUCCESS.equals(intent.getAction())) {
            msg.what = SerialExecutor.MSG_DO_BACKUP_CONTACTS;
            msg.obj = intent;
            Bundle data = new Bundle();
            data.putString("fname", intent.getStringExtra("fname"));
            data.putInt("link_num", intent.getIntExtra("link_num", -1));
            msg.setData(data);
        }
        if(ExprotBroadCastReceiver.BACKUP_CONTACTS_FAILED.equals(intent.getAction())) {
            msg.what = SerialExecutor.MSG_DO_BACKUP_CONTACTS_FAILED;
        }
        // If the action matches neither constant, what stays 0. SerialExecutor has no case for 0,
        // so the message falls to its default branch and is ignored.
        mHandler.sendMessage(msg);
    }
    
    public void doBackupPhoto(Bundle data) {
        Message msg = mHandler.obtainMessage();
        msg.what = SerialExecutor.MSG_DO_BACKUP_PHOTO;
        msg.setData(data);
        mHandler.sendMessage(msg);
    }
    
    public void doDeletePhoto(Bundle data){
        Message msg = mHandler.obtainMessage();
        msg.what = SerialExecutor.MSG_DO_DELETE_PHOTO;
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    public void getLastContactsBackupInfo() {
        Message msg = mHandler.obtainMessage();
        msg.what = SerialExecutor.MSG_DO_GET_LAST_BACKUP_CONTACTS_INFO;
        mHandler.sendMessage(msg);
    }
    
    public void doRestore(List<IRestore> restoreList, int action_id) {
        Log.d(TAG, "doRestore");
        
        Message msg = mHandler.obtainMessage();
        // The caller's action_id becomes the message code. It must be MSG_DO_RESTORE_ALL or
        // MSG_DO_RESTORE_DATA for SerialExecutor to treat obj as a restore list.
        msg.what = action_id;
        msg.obj = restoreList;
        mHandler.sendMessage(msg);
    }

}
