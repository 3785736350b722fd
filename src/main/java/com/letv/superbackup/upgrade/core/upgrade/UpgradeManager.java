/*
 * Runs an update check on a worker thread, then reports the result through UpgradeCallBack on the
 * main thread and shows the upgrade dialog when a newer version exists. init must come first,
 * because upgrade returns silently while no Activity is stored. Each upgrade call increments a
 * shared request counter and keeps its own value. The posted result is used only if that value is
 * still current, so a later upgrade or an exitApp call makes older results vanish. On a forced
 * upgrade, either dialog button ends in a callback that tells the host to close.
 */
package com.letv.superbackup.upgrade.core.upgrade;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.letv.superbackup.upgrade.bean.UpgradeInfo;
import com.letv.superbackup.upgrade.core.service.DownLoadFunction;
import com.letv.superbackup.upgrade.utils.UpgradeUIs;
import com.letv.utils.DebugLog;

/**
 * 升级管理类：后台查询新版本，有新版本时弹出对话框，"立即升级"交给 DownLoadFunction 下载安装。
 */
public class UpgradeManager {
    private static final String TAG = "UpgradeManager";

    private static UpgradeManager instance;
    /**
     * Bound to the main looper, so results from the worker thread reach the callback and the
     * dialog on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private String appId;
    private boolean debug;
    private String appKey;
    private int dialogLayout;
    private int dialogStyle;
    // 每次检查的序号；exitApp 使它失效，尚未回来的检查结果就被丢弃
    private int request;

    /**
     * Created lazily on first use; synchronized so two threads calling at once still share one
     * instance.
     */
    public static synchronized UpgradeManager getInstance() {
        if (instance == null) {
            instance = new UpgradeManager();
        }
        return instance;
    }

    /**
     * dialogLayout 为 0 时用默认对话框，否则用这个布局和 dialogStyle 主题的对话框。
     */
    public void init(Activity activity, String appId, boolean debug, String appKey, int dialogLayout, int dialogStyle) {
        this.activity = activity;
        this.appId = appId;
        this.debug = debug;
        this.appKey = appKey;
        this.dialogLayout = dialogLayout;
        this.dialogStyle = dialogStyle;
    }

    /**
     * 在主线程调用，init 之后。checkType 只有 CheckUpgradeController.CHECK_BY_SELF：没有新版本时不提示；
     * tryTimes 是查询失败时最多请求的次数。
     */
    public void upgrade(final UpgradeCallBack callBack, int checkType, final int tryTimes) {
        // Fields are copied into locals before the thread starts, so the worker keeps using this
        // snapshot even if exitApp clears the Activity meanwhile.
        final Activity act = activity;
        if (act == null) {
            return;
        }
        // This number is compared with request when the result arrives; an increment in between,
        // by another upgrade or by exitApp, marks this check as stale.
        final int current = ++request;
        final Context context = act.getApplicationContext();
        final String id = appId;
        final String key = appKey;
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpgradeInfo info = null;
                // Runs at least once even when tryTimes is 0 or negative, and stops at the first
                // non-null result; with tryTimes 3, an exception or a null answer on each try
                // gives three calls in total.
                for (int i = 0; i < Math.max(1, tryTimes) && info == null; i++) {
                    try {
                        info = CheckUpgradeController.check(context, id, key);
                    } catch (Exception e) {
                        log("check failed: " + e);
                    }
                }
                final UpgradeInfo result = info;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stale results are dropped without any callback, so the caller hears
                        // nothing for a superseded check.
                        if (current == request) {
                            onChecked(act, callBack, result);
                        }
                    }
                });
            }
        }, "upgrade-check").start();
    }

    private void onChecked(final Activity act, final UpgradeCallBack callBack, final UpgradeInfo info) {
        // Reached when every try threw or returned null.
        if (info == null) {
            callBack.setUpgradeState(CheckUpgradeController.CHECK_FAILED);
            return;
        }
        log("upgrade=" + info.upgrade + " version=" + info.versionName);
        // Reported before the no-update return, so callers also learn when there is nothing new.
        callBack.setUpgradeState(info.upgrade);
        if (info.upgrade == UpgradeInfo.UPGRADE_NONE) {
            return;
        }
        // The long size is narrowed to int here, so only sizes up to Integer.MAX_VALUE pass
        // through unchanged.
        callBack.upgradeData(info, (int) info.fileSize, info.upgrade);
        final boolean isForce = info.upgrade == UpgradeInfo.UPGRADE_FORCE;
        UpgradeUIs.callDialogMsgPosNegCancel(act, info, new UpgradeUIs.DialogClickListener() {
            @Override
            public void onClick(int clickType) {
                // 立即升级
                String appName = act.getApplicationInfo().loadLabel(act.getPackageManager()).toString();
                // The download starts before the forced-upgrade exit callback, so the old UI can
                // close while DownLoadFunction keeps working.
                DownLoadFunction.getInstance(act).download(info, appName);
                if (isForce) {
                    callBack.exitApp();
                }
            }
        }, new UpgradeUIs.DialogClickListener() {
            @Override
            public void onClick(int clickType) {
                // 以后再说：对话框已关闭；强制升级被拒绝则退出应用
                if (isForce) {
                    // For an optional upgrade, declining only closes the dialog and nothing is
                    // reported.
                    callBack.setUpgradeType(1, 0);
                }
            }
        }, isForce, dialogLayout, dialogStyle);
    }

    /**
     * 停止本类发起的检查（结果不再显示），放开 Activity。已开始的下载属于 DownLoadFunction，照常进行。
     */
    public void exitApp() {
        // Makes any in-flight check stale; with activity cleared, later upgrade calls do nothing
        // until init runs again.
        request++;
        activity = null;
    }

    private void log(String msg) {
        // Output only when debug was true in init.
        if (debug) {
            DebugLog.log(TAG, msg);
        }
    }
}
