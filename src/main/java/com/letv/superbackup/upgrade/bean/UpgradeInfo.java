/*
 * Plain holder for one upgrade-check reply; fields missing from the reply keep zero or empty
 * defaults.
 */
package com.letv.superbackup.upgrade.bean;

/**
 * 升级服务器返回的新版本信息（回复中 data 的各字段）。
 */
public class UpgradeInfo {
    /** upgrade 的取值：没有新版本、可选升级、强制升级 */
    public static final int UPGRADE_NONE = 0;
    public static final int UPGRADE_OPTIONAL = 1;
    public static final int UPGRADE_FORCE = 2;

    public int upgrade;
    public int versionCode;
    public String versionName;
    public String description;
    /** APK 的下载地址 */
    public String url;
    /**
     * Byte count used as the progress total until the download's Content-Length replaces it.
     */
    public long fileSize;
}
