/*
 * Opens the app's SQLite database at version 1 and, on first creation, builds the playhistory
 * table that DBUtil reads by column index.
 */
package com.dornero.playerlibrary.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelperOrm extends SQLiteOpenHelper {
    // 数据库版本号
    private static final int DATABASE_VERSION = 1;
    // 数据库名称
    private static final String DATABASE_NAME = "OTMS_PHONE_NEW.db";

    public SQLiteHelperOrm(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Column order id, url, position is what DBUtil's getString(0), getString(1),
            // getInt(2) rely on. Nothing enforces unique ids, so DBUtil checks for a row before
            // inserting.
            String sql = "create table playhistory(id varchar not null,url varchar not null,position int)";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
