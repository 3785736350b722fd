/*
 * Holds one app's details for listing plus its backup fields, which BackupTable.queryApp fills in
 * from the stored record.
 */
package com.letv.superbackup.appinfo;

import android.graphics.drawable.Drawable;

public class AppInfoItem {

	/**App的类型——系统App*/
    public static final int APP_TYPE_SYSTEM = 1;
    
    /**App的类型——非系统App*/
    public static final int APP_TYPE_OTHER = 2;
    
    public String mAppName;
    public String mPackageName;
    public String mVersionName;
    public int mVersionCode;

    public String mSrcPath;
    public Drawable mAppIcon;
    public String mAppState;
    public String mAppDate;
    /**
     * Both fields start with defaults: progress -1 and status 0; queryApp sets status to -1 when
     * the installed version is newer than the stored backup.
     */
    public int mAppprogress = -1;
    public int status = 0;

}
