/*
 * Plain mutable progress fields, updated in place by the download thread.
 */
package com.letv.superbackup.upgrade.bean;

/**
 * 一次下载的进度，通知栏据此显示文件名和百分比。
 */
public class DownloadInfo {
    public String fileName;
    /** 已下载的字节数 */
    public long downloaded;
    /** 总字节数，未知时为 0 */
    public long total;
}
