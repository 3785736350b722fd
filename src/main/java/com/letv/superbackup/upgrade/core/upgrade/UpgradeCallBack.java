package com.letv.superbackup.upgrade.core.upgrade;

import com.letv.superbackup.upgrade.bean.UpgradeInfo;

/**
 * UpgradeManager.upgrade 的结果回调，都在主线程调用。
 */
public interface UpgradeCallBack {
    /**
     * 用户拒绝了强制升级：upgradeType 为 1，应用应当退出；downloadState 为 0（没有开始下载）。
     */
    void setUpgradeType(int upgradeType, int downloadState);

    /**
     * 用户接受了强制升级：下载已在后台开始，旧版本的界面应当关闭。
     */
    void exitApp();

    /**
     * 有新版本时、显示对话框之前调用；state 为 info.upgrade（1 可选升级，2 强制升级）。
     */
    void upgradeData(UpgradeInfo info, int fileSize, int state);

    /**
     * 检查结束后调用：0 没有新版本，1 可选升级，2 强制升级，CheckUpgradeController.CHECK_FAILED 检查失败。
     */
    void setUpgradeState(int state);
}
