/*
 * Downloads an APK once per URL on a fixed thread pool, updates a notification whenever the
 * percentage changes, and opens the system installer on the main thread when the file is complete.
 * initDownLoadConfig must run before download, because download reads the directory, space limit
 * and executor that it sets. A set of in-flight URLs, guarded by the instance lock, drops repeated
 * requests for a package that is still downloading. A failed download deletes its partial file,
 * updates the notification and shows a toast on the main thread.
 */
package com.letv.superbackup.upgrade.core.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.letv.superbackup.upgrade.bean.DownloadInfo;
import com.letv.superbackup.upgrade.bean.UpgradeInfo;
import com.letv.superbackup.upgrade.core.AppDownloadConfiguration;
import com.letv.superbackup.upgrade.utils.ResourceUtil;
import com.letv.superbackup.upgrade.utils.UpgradeUIs;
import com.letv.utils.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载升级包：后台线程里用 HttpURLConnection 下载到配置的目录，通知栏显示进度，下载完打开安装界面。
 * 属于整个应用（Application 的 context），Activity 退出后下载照常进行。
 */
public class DownLoadFunction {
    private static final String TAG = "DownLoadFunction";

    private static DownLoadFunction instance;
    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // 正在下载或排队的地址，同一个包不重复下载
    private final Set<String> running = new HashSet<String>();
    private AppDownloadConfiguration config;
    private ExecutorService executor;

    /**
     * 下载用的是 initDownLoadConfig 所给配置里的 context。
     */
    public static synchronized DownLoadFunction getInstance(Context context) {
        // The context argument is not kept; the working context is set only by initDownLoadConfig.
        if (instance == null) {
            instance = new DownLoadFunction();
        }
        return instance;
    }

    public synchronized void initDownLoadConfig(AppDownloadConfiguration config) {
        this.config = config;
        // The application context, so worker threads and the install intent never hold an
        // activity.
        this.context = config.context.getApplicationContext();
        // 同时下载的任务数
        executor = Executors.newFixedThreadPool(Math.max(1, config.downloadTaskNum));
    }

    /**
     * 在主线程调用。下载目录可用空间不足 limitSdcardSize 时提示并返回 false。
     */
    public synchronized boolean download(final UpgradeInfo info, String appName) {
        final File dir = new File(config.pathDownload);
        dir.mkdirs();
        // With limitSdcardSize 0 this check always passes; getUsableSpace is 0 for a directory
        // that could not be created, so any positive limit fails here in that case.
        if (dir.getUsableSpace() < config.limitSdcardSize) {
            UpgradeUIs.showToast(context, ResourceUtil.getStringId(context, "upgrade_toast_sdcard_lower"));
            return false;
        }
        // A URL that is already downloading is not started again but still reports true.
        if (!running.add(info.url)) {
            return true;
        }
        UpgradeUIs.initNotification(context, appName);
        final DownloadInfo downloadInfo = new DownloadInfo();
        String name = Uri.parse(info.url).getLastPathSegment();
        // The URL's last path segment names the file, so a URL ending in /app-2.apk saves as
        // app-2.apk; without a segment, appName plus .apk is used.
        downloadInfo.fileName = TextUtils.isEmpty(name) ? appName + ".apk" : name;
        downloadInfo.total = info.fileSize;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(dir, downloadInfo.fileName);
                try {
                    fetch(info.url, file, downloadInfo);
                    // Final notification update, made only after fetch returned normally; its
                    // third argument differs from the progress and failure calls.
                    UpgradeUIs.updateNotiProgress(context, downloadInfo, 13);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            install(file);
                        }
                    });
                } catch (Exception e) {
                    DebugLog.log(TAG, "download failed: " + e);
                    // The incomplete file is removed so no partial APK stays in the download
                    // directory.
                    file.delete();
                    UpgradeUIs.updateNotiProgress(context, downloadInfo, 12);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UpgradeUIs.showToast(context, ResourceUtil.getStringId(context, "upgrade_dialog_loading_fail"));
                        }
                    });
                } finally {
                    // Removed under the same lock that download() holds, since running is a plain
                    // HashSet shared with the calling thread; after this the same URL can be
                    // downloaded again.
                    synchronized (DownLoadFunction.this) {
                        running.remove(info.url);
                    }
                }
            }
        });
        return true;
    }

    private void fetch(String url, File file, DownloadInfo downloadInfo) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            // Any status other than 200, including 206, is treated as a failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // A known Content-Length replaces the size from the upgrade reply; otherwise fileSize
            // stays the total and may be 0.
            if (conn.getContentLengthLong() > 0) {
                downloadInfo.total = conn.getContentLengthLong();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int len;
                long shown = -1;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    downloadInfo.downloaded += len;
                    // 百分比变了才刷新通知栏
                    long percent = downloadInfo.total > 0 ? downloadInfo.downloaded * 100 / downloadInfo.total : 0;
                    // shown starts at -1, so the first chunk always refreshes. With a total of
                    // 1,000,000 bytes, 8,192 bytes give 0 percent and 16,384 give 1, which
                    // triggers the next refresh. With a total of 0 the percent stays 0, so only
                    // the first refresh happens.
                    if (percent != shown) {
                        shown = percent;
                        UpgradeUIs.updateNotiProgress(context, downloadInfo, 11);
                    }
                }
            } finally {
                // Both streams close even when a read or write throws, and the exception still
                // reaches the catch in download.
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    // 打开系统安装界面
    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Required because the activity is started from the application context rather than from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
