/*
 * Creates the database by reading a raw SQL resource, splitting it on semicolons and executing
 * each non-blank statement; upgrades rerun the same script. One helper is kept per application
 * context through a synchronized static accessor, and getWriteSQLiteDatabase opens the writable
 * database from it.
 */
package com.letv.superbackup.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.letv.superbackup.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 应用数据库，表结构在 res/raw/schema.sql（语句以 ";" 分隔）
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "superbackup.db";
    private static final int DB_VERSION = 1;

    private static DBHelper mInstance;

    private final Context mContext;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * 同一个 Application 只打开一次
     */
    public synchronized static DBHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A helper built for a different application context is replaced rather than reused.
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new DBHelper(appContext);
        }
        return mInstance;
    }

    public static SQLiteDatabase getWriteSQLiteDatabase(Context context) {
        return getInstance(context).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Splitting on every semicolon means the script must not contain one inside a statement or
        // a string literal; the blank piece after the final semicolon is skipped below.
        for (String sql : readSchema().split(";")) {
            if (sql.trim().length() > 0) {
                db.execSQL(sql);
            }
        }
    }

    /**
     * 表都用 CREATE TABLE IF NOT EXISTS，升级时补建缺少的表
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    private String readSchema() {
        InputStream in = mContext.getResources().openRawResource(R.raw.schema);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoded as UTF-8 only after all bytes are read, so multibyte characters split across
            // 1024-byte reads stay intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // No statement has run yet at this point, so a read failure aborts creation before
            // anything is executed.
            throw new IllegalStateException("schema.sql unreadable", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
