/*
 * Handler on AppManager's background looper that turns message codes into AppManager calls. Only
 * MSG_REQURIE_RESTORE starts work, a network restore; every other code, including the init and
 * package messages, falls through to default.
 */
package com.letv.superbackup;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.letv.superbackup.appinfo.AppInfoManager;

public class CommandDispatcher extends Handler {

    /** 初始化安装包 */
    public static final int MSG_INIT_PACKAGES = 1;

    /** 安装包新增 */
    public static final int MSG_ADD_PACKAGE = 2;
    /** 安装包删除 */
    public static final int MSG_REMOVE_PACKAGE = 3;
    /** 安装包更新 */
    public static final int MSG_UPDATE_PACKAGE = 4;
    /** 需要备份 */
    public static final int MSG_REQUIRE_BACKUP = 10;
    /** 需要恢复 */
    public static final int MSG_REQURIE_RESTORE = 11;
    private AppManager mAppManager;

    /**
     * @param looper
     * @param appManager
     */
    public CommandDispatcher(Looper looper, AppManager appManager) {
        super(looper);
        // Runs on the thread that constructs the dispatcher, not on the looper thread, so
        // AppInfoManager exists before any message is handled.
        AppInfoManager.getInstance();
        mAppManager = appManager;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_REQURIE_RESTORE:
            mAppManager.restore();
            break;
        default:
            break;
        }
    }

}
