/*
 * Stores per-app backup records in the disk_backup table. Except for delete(), every read and
 * write is scoped to the current user by packageName plus the UID from LoginUtils. queryApp
 * compares a stored record against the installed version and writes the result back into the
 * AppInfoItem, and the update overloads each change a single column. All methods synchronize on
 * the class, so calls from different threads run one at a time.
 */
package com.letv.superbackup.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.letv.superbackup.App;
import com.letv.superbackup.appinfo.AppInfoItem;
import com.letv.superbackup.utils.LoginUtils;

public class BackupTable {
    /**
     * The row's uid comes from LoginUtils at the moment of the insert, so a record written under
     * one login is not matched by the lookups of another.
     */
    public synchronized static void insert(AppInfoItem item) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        ContentValues value = buildContentValues(item);
        mDatabase.beginTransaction();
        mDatabase.insert("disk_backup", null, value);
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
    }
    
    /**
     * Removes only the current user's rows for this package; other users' records stay.
     */
    public synchronized static void delete(String packageName) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        String where = " packageName = ? and uid = ?";
        String[] args = { packageName, LoginUtils.getInstance().getUID() };
        mDatabase.delete("disk_backup", where, args);
    }
    
    /**
     * Changes only backupDate; the version code and status already stored are left as they were.
     */
    public synchronized static void update(AppInfoItem item) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        String where = " packageName = ? and uid = ?";
        String[] whereArgs = { item.mPackageName, LoginUtils.getInstance().getUID() };
        ContentValues cv = new ContentValues();
        cv.put("backupDate", item.mAppDate);
        mDatabase.update("disk_backup", cv, where, whereArgs);
    }
    
    /**
     * Returns true when at least one row matches the package and current UID, and false when the
     * cursor is empty.
     */
    public synchronized static boolean isExistApp(AppInfoItem item) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        Cursor c = null;
        String where = " packageName = ? and uid = ?";
        String[] whereArgs = { item.mPackageName, LoginUtils.getInstance().getUID() };
        try {
            mDatabase.beginTransaction();
            c = mDatabase.query("disk_backup", null, where, whereArgs, null, null, null);

            if (c == null || c.getCount() <= 0) {
                return false;
            }
        } finally {
            c.close();
            mDatabase.endTransaction();
        }
        return true;
    }
    
    /**
     * With a matching row, the stored versionCode decides the result. If it equals the item's, say
     * 5 and 5, the item takes the stored date and status. If it is lower, say 5 against an
     * installed 7, the item gets the new-version marker and status -1, and update(item) saves the
     * marker as backupDate, though the stored status stays. If the stored version is higher, the
     * item is left unchanged. With no row, status is set to 0. The same item is returned.
     */
    public synchronized static AppInfoItem queryApp(AppInfoItem item) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        Cursor c = null;
        String where = " packageName = ? and uid = ?";
        String[] whereArgs = { item.mPackageName, LoginUtils.getInstance().getUID() };
        try {
            mDatabase.beginTransaction();
            c = mDatabase.query("disk_backup", null, where, whereArgs, null, null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                int versionCode = c.getInt(c.getColumnIndex("versionCode"));
                int state = c.getInt(c.getColumnIndex("status"));
                if (versionCode == item.mVersionCode) {
                    String date = c.getString(c.getColumnIndex("backupDate"));
                    item.mAppDate = date;
                    item.status = state;
                } else if (versionCode < item.mVersionCode){
                    
                    item.mAppDate = "新版本";
                    item.status = -1;
                    // Persists only mAppDate; the -1 status lives on the returned item alone.
                    update(item);
                }
            } else {
                item.status = 0;
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            c.close();
            mDatabase.endTransaction();
        }
        return item;
    }

    /**
     * Only uid, packageName, versionCode, backupDate and status are written; name, path and icon
     * are not stored.
     */
    private static ContentValues buildContentValues(AppInfoItem item) {
        ContentValues cv = new ContentValues();
        cv.put("uid", LoginUtils.getInstance().getUID());
        cv.put("packageName", item.mPackageName);
        cv.put("versionCode", item.mVersionCode);
        cv.put("backupDate", item.mAppDate);
        cv.put("status", item.status);
        return cv;
    }
    
    /**
     * 根据条件更新app的备份状态
     * */
    public synchronized static void update(int status, String packageName) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        String where = " packageName = ? and uid = ?";
        String[] whereArgs = { packageName, LoginUtils.getInstance().getUID() };
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        mDatabase.update("disk_backup", cv, where, whereArgs);
    }
    
    /**
     * Sets only backupDate for the current user's record of this package.
     */
    public synchronized static void update(String appdate, String packageName) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        String where = " packageName = ? and uid = ?";
        String[] whereArgs = { packageName, LoginUtils.getInstance().getUID() };
        ContentValues cv = new ContentValues();
        cv.put("backupDate", appdate);
        mDatabase.update("disk_backup", cv, where, whereArgs);
    }
    
    /**
     * No uid condition here, so rows with status 3 are removed for every user, not just the
     * logged-in one.
     */
    public synchronized static void delete() {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        String where = " status = ? ";
        String[] args = { "3" };
        mDatabase.delete("disk_backup", where, args);
    }
    
    /**
     * Returns -1 when no row matches; with several matches, the first row's status is used.
     */
    public synchronized static int queryStatus(String packageName) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        String where = " packageName = ? and uid = ?";
        String[] args = { packageName, LoginUtils.getInstance().getUID() };
        
        Cursor c = mDatabase.query("disk_backup", null, where, args, null, null, null);
        
        int status = -1;
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                status = c.getInt(c.getColumnIndex("status"));
            }
        } finally {
            c.close();
        }
        
        return status;
    }
}
