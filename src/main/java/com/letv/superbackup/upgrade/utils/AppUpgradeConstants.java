package com.letv.superbackup.upgrade.utils;

import android.os.Environment;

/**
 * 升级模块的常量。
 */
public class AppUpgradeConstants {
    // 升级包在 sdcard 上的下载目录
    public static final String DOWLOAD_LOCATION = Environment.getExternalStorageDirectory().getPath()
            + "/superbackup/upgrade/";
}
