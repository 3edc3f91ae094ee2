/*
 * Stores a play position per id in the playhistory table through SQLiteHelperOrm. getPlayHistory
 * reads the first matching row. createOrUpdate uses that lookup to choose between updating only
 * the position and inserting a full row. delete removes every row with the id. Each call opens its
 * own database handle.
 */
package com.dornero.playerlibrary.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBUtil {
    public static String TAB_NAME = "playhistory";
    /**
     * 根据id获取播放记录
     */
    public static PlayHistory getPlayHistory(Context context, String id) {
        List<PlayHistory> datas = new ArrayList<>();
        SQLiteDatabase sqliteDB = new SQLiteHelperOrm(context).getReadableDatabase();
        Cursor result = sqliteDB.rawQuery("SELECT * from " + TAB_NAME + " where id = ?", new String[]{String.valueOf(id)});
        while (result.moveToNext()) {
            // Column indexes 0, 1 and 2 follow the table's creation order in SQLiteHelperOrm: id,
            // url, position.
            PlayHistory bean = new PlayHistory(result.getString(0), result.getString(1), result.getInt(2));
            datas.add(bean);
        }
        result.close();
        sqliteDB.close();
        // Only the first matching row is returned; null when no row has this id.
        return datas.size() != 0 ? datas.get(0) : null;
    }

    /**
     * 更新数据
     */
    public static int createOrUpdate(Context context, PlayHistory playHistory) {
        SQLiteDatabase sqliteDB = new SQLiteHelperOrm(context).getReadableDatabase();
        int update = 0;
        // For an existing row only the position changes, so its stored url is kept.
        if (getPlayHistory(context, playHistory.id) != null) {
            ContentValues cv = new ContentValues();
            cv.put("position", playHistory.position);
            //需要更新的“行”
            String whereClause = "id=?";
            String[] whereArgs = {playHistory.id};
            //更新
            update = sqliteDB.update(TAB_NAME, cv, whereClause, whereArgs);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("id", playHistory.id);
            cv.put("url", playHistory.url);
            cv.put("position", playHistory.position);
            //插入数据库
            update = (int) sqliteDB.insert(TAB_NAME, null, cv);
        }
        // Holds the count of updated rows, or the new row id cast to int, which is -1 when the
        // insert fails.
        return update;
    }

    /**
     * 删除播放记录
     */
    public static void delete(Context context, String id) {
        SQLiteDatabase sqliteDB = new SQLiteHelperOrm(context).getReadableDatabase();
        // The id is bound as an argument, and every row carrying it is deleted.
        String sql = "delete from " + TAB_NAME + " where id=?";
        //删除数据
        sqliteDB.execSQL(sql, new Object[]{String.valueOf(id)});
    }
}
