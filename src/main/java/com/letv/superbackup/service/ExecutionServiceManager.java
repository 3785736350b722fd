/*
 * A process-wide singleton that binds to ExecutionService through the application context and
 * forwards each request to it. Binding is asynchronous: mService is filled only once
 * onServiceConnected runs. Until then, or after the service disconnects, every forwarding method
 * logs an error and drops the request instead of queuing it. Callers therefore need the connection
 * started by doBindService to be established before sending work.
 */
package com.letv.superbackup.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.letv.superbackup.App;
import com.letv.superbackup.interfaces.IBackup;
import com.letv.superbackup.interfaces.IRestore;

import java.util.List;
import java.util.Vector;

public class ExecutionServiceManager {

    private static final String TAG = "ExecutionServiceManager";
    private static ExecutionServiceManager mInstance;
    private Context mContext;
    
    /**
     * The cast works because ExecutionService returns its own in-process ExecutionBinder from
     * onBind.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((ExecutionService.ExecutionBinder)service).getService();
            mIsBinded = true;
            Log.d(TAG, "====================onServiceConnected");
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mIsBinded = false;
            Log.d(TAG, "====================onServiceDisconnected");
        }
    };
    /**
     * Set true only when the connection is established, not when bindService is called.
     */
    private boolean mIsBinded;
    private ExecutionService mService;

    private ExecutionServiceManager() {
        mIsBinded = false;
        // The application context keeps the binding independent of any Activity lifecycle.
        mContext = App.getInstance().getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ExecutionServiceManager getInstance() {
        if(mInstance == null) {
            mInstance = new ExecutionServiceManager();
        }
        return mInstance;
    }

    public void doBindService() {
        Log.d(TAG, "doBindService()");
        if(!mIsBinded) {
            // BIND_AUTO_CREATE starts the service if it is not running. The result arrives later
            // through mConnection.
            mContext.bindService(new Intent(mContext, ExecutionService.class), mConnection, Context.BIND_AUTO_CREATE);

        }
    }

    public void doUnbindService() {
        if(mIsBinded) {
            // onServiceDisconnected is not called for an explicit unbind, so the flag is reset
            // here.
            mContext.unbindService(mConnection);
            mIsBinded = false;
        }
    }
    

    public void doBackup(Vector<IBackup> backupList) {
        // Work sent while not connected is lost, not retried.
        if(mService == null) {
            Log.e(TAG, "mService null, remote exception");
        }
        else {
            mService.doBackup(backupList);
        }
    }
    
    public void doBackupCalendar(Bundle data) {
        if(mService == null) {
            Log.e(TAG, "mService null, remote exception");
        }
        else {
            mService.doBackupCalendar(data);
        }
    }
    
    public void getLastContactsBackupInfo() {
        if(mService == null) {
            Log.e(TAG, "mService null, remote exception");
        }
        else {
            mService.getLastContactsBackupInfo();
        }
    }
    
    public void doBackupContacts(Intent intent) {
        if(mService == null) {
            Log.e(TAG, "mService null, remote exception");
        }
        else {
            mService.doBackupContacts(intent);
        }
    }

    public void doBackupPhoto(Bundle data) {
        if(mService == null) {
            Log.e(TAG, "mService null, remote exception");
        }
        else {
            mService.doBackupPhoto(data);
        }
    }
    
    public void doDeletePhoto(Bundle data) {
        if(mService == null) {
            Log.e(TAG, "mService null, remote exception");
        }
        else {
            mService.doDeletePhoto(data);
        }
    }

    public void doRestore(List<IRestore> restoreList, int action_id, Activity activity) {
        if(mService == null) {
            Log.e(TAG, "mService null, remote exception");
        }
        else {
            // action_id is passed on unchanged and becomes the message code.
            mService.doRestore(restoreList, action_id);
        }
    }

}
