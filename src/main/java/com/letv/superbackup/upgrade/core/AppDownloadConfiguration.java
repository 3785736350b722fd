/*
 * Immutable settings object that can only be made through the nested builder, whose private
 * constructor copies every builder field at build time. The builder starts with one task, one
 * thread per task, no space limit, no download path and the single value of each enum. Every
 * setter returns the builder for chaining.
 */
package com.letv.superbackup.upgrade.core;

import android.content.Context;

/**
 * APP升级下载的参数配置，由 ConfigurationBuild 生成，交给 DownLoadFunction.initDownLoadConfig。
 * 下载只用 downloadTaskNum、limitSdcardSize 和 pathDownload；其余几项是随配置保存的取值。
 */
public class AppDownloadConfiguration {

    /** 下载回调数据的方式 */
    public enum DataCallbackCategory {
        BROADCAST
    }

    /** 下载使用的服务类型 */
    public enum DownloadServiceManage {
        LOCALSERVICE
    }

    /** 何时把下载信息存入数据库 */
    public enum DBSaveManage {
        START_ADD_TO_DB
    }

    /**
     * DownLoadFunction takes the application context from this, so any context works here.
     */
    public final Context context;
    public final int downloadTaskNum;
    public final int downloadTaskThreadNum;
    public final long limitSdcardSize;
    public final String notifyIntentAction;
    public final String pathDownload;
    public final DataCallbackCategory callbackCategory;
    public final DownloadServiceManage downloadServiceType;
    public final DBSaveManage onStartAddTaskToDB;

    /**
     * Because the fields are copied here, builder changes after build() do not affect a
     * configuration already built.
     */
    private AppDownloadConfiguration(ConfigurationBuild b) {
        context = b.context;
        downloadTaskNum = b.downloadTaskNum;
        downloadTaskThreadNum = b.downloadTaskThreadNum;
        limitSdcardSize = b.limitSdcardSize;
        notifyIntentAction = b.notifyIntentAction;
        pathDownload = b.pathDownload;
        callbackCategory = b.callbackCategory;
        downloadServiceType = b.downloadServiceType;
        onStartAddTaskToDB = b.onStartAddTaskToDB;
    }

    public static class ConfigurationBuild {
        private final Context context;
        private int downloadTaskNum = 1;
        private int downloadTaskThreadNum = 1;
        /**
         * Defaults to 0, which any directory's usable space satisfies, so the space check never
         * fails unless this is set.
         */
        private long limitSdcardSize;
        private String notifyIntentAction;
        /**
         * No default: it must be set before downloading, because DownLoadFunction creates its
         * target directory from this path.
         */
        private String pathDownload;
        private DataCallbackCategory callbackCategory = DataCallbackCategory.BROADCAST;
        private DownloadServiceManage downloadServiceType = DownloadServiceManage.LOCALSERVICE;
        private DBSaveManage onStartAddTaskToDB = DBSaveManage.START_ADD_TO_DB;

        public ConfigurationBuild(Context context) {
            this.context = context;
        }

        // 同时下载的任务数
        public ConfigurationBuild downloadTaskNum(int num) {
            // Values below 1 are raised to 1 when DownLoadFunction sizes its thread pool.
            downloadTaskNum = num;
            return this;
        }

        // 一个任务用几个线程
        public ConfigurationBuild downloadTaskThreadNum(int num) {
            downloadTaskThreadNum = num;
            return this;
        }

        // 下载目录至少要有这么多可用空间（字节），否则不下载
        public ConfigurationBuild limitSdcardSize(long size) {
            limitSdcardSize = size;
            return this;
        }

        public ConfigurationBuild notifyIntentAction(String action) {
            notifyIntentAction = action;
            return this;
        }

        public ConfigurationBuild pathDownload(String path) {
            pathDownload = path;
            return this;
        }

        public ConfigurationBuild setCallbackCategoty(DataCallbackCategory category) {
            callbackCategory = category;
            return this;
        }

        public ConfigurationBuild downloadServiceType(DownloadServiceManage type) {
            downloadServiceType = type;
            return this;
        }

        public ConfigurationBuild isOnStartAddTaskToDB(DBSaveManage manage) {
            onStartAddTaskToDB = manage;
            return this;
        }

        /**
         * Nothing is validated here; invalid values surface only when a download uses them.
         */
        public AppDownloadConfiguration build() {
            return new AppDownloadConfiguration(this);
        }
    }
}
