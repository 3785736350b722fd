/*
 * Stores per-app restore jobs in the disk_retore table. Each row carries the current user's UID, a
 * random jobkey, the status, the app and package names and a timestamp. Most lookups and updates
 * match on packageName plus that UID. The exceptions are delete() and the uid-only match in
 * updateStatus, which both select rows with status 1. The path column is never written at insert
 * and is set only through update(String, String), so queryPath returns null or an empty string
 * until then.
 */
package com.letv.superbackup.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.letv.superbackup.App;
import com.letv.superbackup.model.RestoreMetaData;
import com.letv.superbackup.utils.LoginUtils;
import com.letv.superbackup.utils.Tools;

import java.util.List;

public class RetoreTable {
    /**
     * Runs without its own transaction; the list overload supplies one.
     */
    public synchronized static void insert(RestoreMetaData item) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        ContentValues value = buildContentValues(item);
        mDatabase.insert("disk_retore", null, value);
    }

    /**
     * If any insert throws, the exception is printed, setTransactionSuccessful is skipped and the
     * finally block ends the transaction without committing it.
     */
    public synchronized static void insert(List<RestoreMetaData> mList) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        try {
            mDatabase.beginTransaction();
            for (int i = 0; i < mList.size(); i++) {
                RestoreMetaData item = mList.get(i);
                insert(item);
            }
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            mDatabase.endTransaction();
        }
    }

    public synchronized static void delete(String packageName) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        String where = " packageName = ? and uid = ?";
        String[] args = { packageName, LoginUtils.getInstance().getUID() };
        mDatabase.delete("disk_retore", where, args);
    }

    /**
     * Rewrites every built column, so the row also gets a fresh jobkey and the current time, not
     * just the new status and names.
     */
    public synchronized static void update(RestoreMetaData item) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        String where = " packageName = ? and uid = ?";
        String[] whereArgs = { item.packageName, LoginUtils.getInstance().getUID() };
        ContentValues value = buildContentValues(item);
        mDatabase.update("disk_retore", value, where, whereArgs);
    }
    
    /**
     * 根据条件更新app的恢复状态
     * */
    public synchronized static void update(int status, String packageName) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        String where = " packageName = ? and uid = ?";
        String[] whereArgs = { packageName, LoginUtils.getInstance().getUID() };
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        mDatabase.update("disk_retore", cv, where, whereArgs);
    }
    
    /**
     * The only method that writes the path column read back by queryPath.
     */
    public synchronized static void update(String path, String packageName) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        String where = " packageName = ? and uid = ?";
        String[] args = { packageName, LoginUtils.getInstance().getUID() };
        
        ContentValues cv = new ContentValues();
        cv.put("path", path);
        mDatabase.update("disk_retore", cv, where, args);
    }
    
    /**
     * Returns an empty string when no row matches, and may return null when a row exists but its
     * path was never set.
     */
    public synchronized static String queryPath(String packageName){
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        String where = " packageName = ? and uid = ?";
        String[] args = { packageName, LoginUtils.getInstance().getUID() };
        
        Cursor c = mDatabase.query("disk_retore", null, where, args, null, null, null);
        
        String path = "";
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                path = c.getString(c.getColumnIndex("path"));
            }
        } finally {
            c.close();
        }
        return path;
    }
    
    /**
     * Returns {status, time} from the first matching row; with no match both entries stay 0, so a
     * caller cannot tell a missing job from a status-0 row with time 0.
     */
    public synchronized static long[] queryStatus(String packageName) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        String where = " packageName = ? and uid = ?";
        String[] args = { packageName, LoginUtils.getInstance().getUID() };

        Cursor c = mDatabase.query("disk_retore", null, where, args, null, null, null);
        long[] data = new long[2];
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                long status = c.getLong(c.getColumnIndex("status"));
                long time =  c.getLong(c.getColumnIndex("time"));
                data[0] = status;
                data[1] = time;
            }
        } finally {
            c.close();
        }
        return data;
    }
    

    /**
     * The count comes from getCount, so it is 0 for no match even though moveToFirst then returns
     * false.
     */
    public synchronized static int queryCount(String packageName) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        String where = " packageName = ? and uid = ?";
        String[] args = { packageName, LoginUtils.getInstance().getUID() };

        Cursor c = mDatabase.query("disk_retore", null, where, args, null, null, null);
        int count = 0;
        try {
            c.moveToFirst();
            count = c.getCount();
        } finally {
            c.close();
        }
        return count;
    }

    /**
     * The time is stamped with System.currentTimeMillis() at build time, which is the value
     * queryStatus returns as data[1].
     */
    private static ContentValues buildContentValues(RestoreMetaData item) {
        ContentValues cv = new ContentValues();
        cv.put("uid", LoginUtils.getInstance().getUID());
        cv.put("jobkey", Tools.getUUID());
        cv.put("status", item.state);
        cv.put("appName", item.apkName);
        cv.put("packageName", item.packageName);
        cv.put("time", System.currentTimeMillis());
        return cv;
    }

    /**
     * Reads whichever row the cursor is on, so the caller must position it first; a null or empty
     * cursor gives null.
     */
    private static RestoreMetaData buildAppItem(Cursor c) {
        if (c == null || c.getCount() == 0) {
            return null;
        }
        RestoreMetaData item = new RestoreMetaData();
        item.id = c.getString(c.getColumnIndex("jobkey"));
        item.state = c.getInt(c.getColumnIndex("status"));
        item.apkName = c.getString(c.getColumnIndex("appName"));
        item.packageName = c.getString(c.getColumnIndex("packageName"));
        return item;
    }
    
    /**
     * No uid condition, so rows with status 1 are removed for every user.
     */
    public synchronized static void delete() {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        String where = " status = ?";
        String[] args = { "1" };
        mDatabase.delete("disk_retore", where, args);
    }
    
    /**
     * Moves only the current user's rows from status 1 to newStatus; for example, updateStatus(2)
     * turns every status-1 row of this UID into status 2.
     */
    public synchronized static void updateStatus(int newStatus) {
        SQLiteDatabase mDatabase = DBHelper.getWriteSQLiteDatabase(App.getInstance());
        String where = " uid = ? and status = ?";
        String[] args = { LoginUtils.getInstance().getUID(), "1"};
        ContentValues cv = new ContentValues();
        cv.put("status", newStatus);
        mDatabase.update("disk_retore", cv, where, args);
    }
}
