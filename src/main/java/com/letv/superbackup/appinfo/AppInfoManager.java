/*
 * Reads installed packages from the system PackageManager through a lazily created singleton.
 * getInstalledAppList keeps third-party apps and updated system apps via filterAppInfo, and turns
 * each kept package into an AppInfoItem with buildAppItemFromPackageInfo. It then sorts the list
 * by label, ignoring case. getPackageInfo looks up a single package and returns null instead of
 * throwing when the name is empty or not installed.
 */
package com.letv.superbackup.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.letv.superbackup.App;
import com.letv.superbackup.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppInfoManager {
    private static final String TAG = "AppInfoManager";
    
    /**
     * Taken when the field is initialized, so App.getInstance() must already return a live
     * application before getInstance is first called.
     */
    private Context context = App.getInstance().getApplicationContext();
    private PackageManager packageManager = null;
    private static AppInfoManager mInstance = null;
    
    /**
     * Synchronized so two threads calling at once cannot each build their own instance.
     */
    public static synchronized AppInfoManager getInstance() {
        if (mInstance == null) {
            mInstance = new AppInfoManager();
        }
        return mInstance;
    }

    private AppInfoManager() {
        packageManager = context.getPackageManager();
    }

    /**
     * 过滤App规则:
     * 1、第三方安装的App保留
     * 2、系统App只保留被更新过的
     * @param ai
     * @return
     */
    public boolean filterAppInfo(ApplicationInfo ai) {
        // A system app without the updated flag gets false, as does a null info. For example, a
        // preinstalled app that was later updated passes through the second check.
        if (ai == null) {
            return false;
        }
        // 是第三方安装的
        if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            return true;
        }
        if ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            return true;//更新过的系统App
        }
        return false;
    }
    
	/**
	 * Returns null in two cases: when packageName is null or empty, and when the package is not
	 * installed, where the NameNotFoundException is logged rather than thrown.
	 */
	public PackageInfo getPackageInfo(String packageName){
		
		Log.d(TAG, "getPackageInfo(packageName) " + packageName);
		
		PackageInfo info = null;
		
		/**
		 * 若无nmae，或则name为空，则返回null
		 * */
		if(packageName == null || TextUtils.isEmpty(packageName)) return info;
		
		try {
			// Flags 0 asks for the basic package fields only.
			info = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.printException(e);
		}
			
		return info;
	}
	
    /**
     * 获取已安装且通过过滤的App列表，按名称排序
     * */
    public List<AppInfoItem> getInstalledAppList() {
        List<AppInfoItem> mDiskAppItemList = new ArrayList<AppInfoItem>();
        // Every installed package is fetched with flags 0 and then narrowed by filterAppInfo, so
        // the result holds only the kept packages.
        List<PackageInfo> mPkgInfoList = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : mPkgInfoList) {
            if (filterAppInfo(packageInfo.applicationInfo)) {
                AppInfoItem mItem = buildAppItemFromPackageInfo(packageInfo);
                mDiskAppItemList.add(mItem);
            }
        }
        // The comparator ignores case, so "camera" and "Calendar" sort as C-a-l before C-a-m.
        Collections.sort(mDiskAppItemList, cmpName);
        return mDiskAppItemList;
    }

    private AppInfoItem buildAppItemFromPackageInfo(PackageInfo info) {
        AppInfoItem mDiskApp = new AppInfoItem();
        // The label has the characters : \ / ? < > | stripped, so a label "A/B: C" becomes "AB C".
        // The resulting name is what cmpName compares.
        mDiskApp.mAppName = info.applicationInfo.loadLabel(packageManager).toString().replace(":", "")
                .replace("\\", "").replace("/", "").replace("?", "").replace("<", "").replace(">", "").replace("|", "");
        mDiskApp.mPackageName = info.packageName;
        mDiskApp.mSrcPath = info.applicationInfo.sourceDir;
        mDiskApp.mVersionCode = info.versionCode;
        mDiskApp.mVersionName = info.versionName;
        mDiskApp.mAppIcon = info.applicationInfo.loadIcon(packageManager);
        return mDiskApp;
    }

    /**
     * compareToIgnoreCase needs a non-null mAppName on both items; items built here always get one
     * from loadLabel(...).toString().
     */
    private Comparator cmpName = new Comparator<AppInfoItem>() {
        @Override
        public int compare(AppInfoItem object1, AppInfoItem object2) {
            return object1.mAppName.compareToIgnoreCase(object2.mAppName);
        }
    };
}
