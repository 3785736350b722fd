/*
 * Application entry point that, in onCreate, stores itself as the static instance and then starts
 * the app's singletons: the HTTP client, the database helper, the analytics channel, AppManager
 * (which builds RestoreManager and starts the command thread), the image loader, the upgrade
 * download configuration and the execution service binding. After that it calls delete() on the
 * restore and backup tables. The instance must be stored first because RestoreManager's
 * constructor reads App.getInstance(). It also carries an uncaught-exception handler that shows a
 * toast, waits three seconds and kills the process.
 */
package com.letv.superbackup;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.letv.superbackup.database.BackupTable;
import com.letv.superbackup.database.DBHelper;
import com.letv.superbackup.database.RetoreTable;
import com.letv.superbackup.service.ExecutionServiceManager;
import com.letv.superbackup.upgrade.core.AppDownloadConfiguration;
import com.letv.superbackup.upgrade.core.service.DownLoadFunction;
import com.letv.superbackup.upgrade.utils.AppUpgradeConstants;
import com.letv.superbackup.utils.ChannelUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.AnalyticsConfig;

public class App extends Application implements Thread.UncaughtExceptionHandler {

    private static App mInstance;

    private static final String TAG = "App";

    private AppDownloadConfiguration config;

    private AsyncHttpClient client;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static final boolean DEBUG = BuildConfig.DEBUG;

    // 默认下载路径
    public String path;

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        // Set before any singleton below is created, because RestoreManager, built through
        // AppManager.getInstance(), takes its context from this instance and would fail on null.
        mInstance = this;

        client = new AsyncHttpClient();
        // 初始化数据库
        DBHelper.getInstance(this);
        // 设置渠道
        AnalyticsConfig.setChannel(ChannelUtil.getChannel(this));

        AppManager.getInstance();

        initImageLoader(this);

        initAppDownLoadParams();
        ExecutionServiceManager.getInstance().doBindService();

        RetoreTable.delete();
        BackupTable.delete();
    }

    public static App getInstance() {
        return mInstance;
    }

    public AsyncHttpClient getAsyncHttpClient() {
        // Creates the client if it is still null, so callers get one even before onCreate has
        // assigned it.
        if (client == null) {
            client = new AsyncHttpClient();
        }
        return client;
    }

    // 初始化图片加载器
    public static void initImageLoader(Context context) {
        // The memory cache is an LRU of 2 * 1024 * 1024 = 2,097,152 bytes holding images of at
        // most 480x320. Two loader threads run at NORM_PRIORITY - 2 = 3, the disk cache keeps up
        // to 100 files named by MD5, and tasks run first in, first out.
        ImageLoaderConfiguration mConfig = new ImageLoaderConfiguration.Builder(context).denyCacheImageMultipleSizesInMemory()
                .memoryCacheExtraOptions(480, 320).memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024).threadPriority(Thread.NORM_PRIORITY - 2).threadPoolSize(2)
                .diskCacheFileCount(100).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheExtraOptions(480, 320, null).tasksProcessingOrder(QueueProcessingType.FIFO).denyCacheImageMultipleSizesInMemory()
                .build();
        ImageLoader.getInstance().init(mConfig);
    }

    public void alertLoginExpired() {
    }


    private void initAppDownLoadParams() {
        // Uses the app-private "updata" directory when external storage is not mounted; path must
        // be set here because the builder below reads it.
        if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            path = getDir("updata", Context.MODE_PRIVATE).getPath();
        } else {
            path = AppUpgradeConstants.DOWLOAD_LOCATION;
        }

        // 设置APP升级下载的相关参数配置
        config = new AppDownloadConfiguration.ConfigurationBuild(getApplicationContext()).downloadTaskNum(1) // 需要同时下载的任务数
                .downloadTaskThreadNum(1)// 下载一个任务需要启动几个线程
                .limitSdcardSize(50 * 1024 * 1024) // 为sdcard分配50M的空间
                .notifyIntentAction("com.letv.android.client.appupgrade.download.list") // 为下载通知栏设置跳转的intent
                .pathDownload(path) // 设置下载路径
                .setCallbackCategoty(AppDownloadConfiguration.DataCallbackCategory.BROADCAST)// 设置下载回调数据的类型[BROADCAST:通过广播回调数据，CALLBACK：接口回调接受数据]
                .downloadServiceType(AppDownloadConfiguration.DownloadServiceManage.LOCALSERVICE) // 下载使用的服务类型[本地服务、远程服务]
                .isOnStartAddTaskToDB(AppDownloadConfiguration.DBSaveManage.START_ADD_TO_DB) // 是否在下载开始的时候，保存下载信息到数据库
                .build();

        DownLoadFunction.getInstance(getApplicationContext()).initDownLoadConfig(config);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null throwable, so the default handler, when
        // set, is used only then; every other case goes to the toast-and-exit branch.
        if (!handleException(ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex); // 如果用户不处理则让系统默认的异常处理器来处理
        } else {
            try {
                // Gives the toast thread three seconds to show its message before the process is
                // killed; an interrupt is logged and the kill still happens.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e(TAG, "error : ", e);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        new Thread() {
            @Override
            public void run() {
                // Toast needs a Looper on the calling thread, so the worker prepares one and then
                // loops forever; the thread ends only when the process is killed.
                Looper.prepare();
                Toast.makeText(App.getInstance(), "抱歉，程序异常错误，即将退出应用！", Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        return true;
    }

}
