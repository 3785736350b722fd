/*
 * Process-wide singleton that owns a background HandlerThread and a CommandDispatcher bound to its
 * looper. Events posted through the trigger methods are therefore handled off the caller's thread,
 * in the order they arrive. Creating it queues one MSG_INIT_PACKAGES message, and the restore
 * calls delegate straight to RestoreManager.
 */
package com.letv.superbackup;

import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

public class AppManager {
    private static final String TAG = "AppManager";

    private static AppManager mInstance;

    private RestoreManager mRestoreManager;

    private BackupManager mBackupManager;

    private CommandDispatcher mHandler;

    /**
     * 处理命令的后台线程
     */
    private HandlerThread mThread = new HandlerThread("AppManager.Loader", android.os.Process.THREAD_PRIORITY_BACKGROUND);

    public synchronized static AppManager getInstance() {
        if (mInstance == null) {
            mInstance = new AppManager();
        }
        return mInstance;
    }

    private AppManager() {
        mRestoreManager = RestoreManager.getInstance();

        // The thread must be started before getLooper(), which waits until the looper is ready; on
        // a thread that was never started it returns null.
        mThread.start();
        mHandler = new CommandDispatcher(mThread.getLooper(), this);

        // Queues the init message only if one is not already waiting.
        if (!mHandler.hasMessages(CommandDispatcher.MSG_INIT_PACKAGES)) {
            mHandler.sendEmptyMessage(CommandDispatcher.MSG_INIT_PACKAGES);
        }
    }

    public void restore() {
        Log.d(TAG, "restore()");
        mRestoreManager.restore();

    }

    public void submitRestoreService(int type) {
        Log.d(TAG, "submitRestoreService()");
        mRestoreManager.submitRestoreService(type);
    }

    /**
     * 安装包有更新
     * 
     * @param packageName
     */
    public void triggerPackageEvent(String packageName, int eventID) {
        // Only the three package event codes produce a message, and it carries the package name in
        // obj; any other eventID is dropped without notice.
        Message msg = null;
        switch (eventID) {
        case CommandDispatcher.MSG_ADD_PACKAGE:
            msg = mHandler.obtainMessage(CommandDispatcher.MSG_ADD_PACKAGE);
            break;
        case CommandDispatcher.MSG_REMOVE_PACKAGE:
            msg = mHandler.obtainMessage(CommandDispatcher.MSG_REMOVE_PACKAGE);
            break;
        case CommandDispatcher.MSG_UPDATE_PACKAGE:
            msg = mHandler.obtainMessage(CommandDispatcher.MSG_UPDATE_PACKAGE);
            break;
        }
        if (msg != null) {
            msg.obj = packageName;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * 需要备份还原
     */
    public void triggerBackupRestoreEvent(int eventID) {
        // Maps the backup and restore codes the same way. A restore request reaches
        // RestoreManager.restore() on the background thread, while a backup request is queued but
        // the dispatcher takes no action on it.
        Message msg = null;
        switch (eventID) {
        case CommandDispatcher.MSG_REQUIRE_BACKUP:
            msg = mHandler.obtainMessage(CommandDispatcher.MSG_REQUIRE_BACKUP);
            break;
        case CommandDispatcher.MSG_REQURIE_RESTORE:
            msg = mHandler.obtainMessage(CommandDispatcher.MSG_REQURIE_RESTORE);
            break;
        }
        if (msg != null) {
            mHandler.sendMessage(msg);
        }

    }

}
