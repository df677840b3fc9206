/*
 * Stores alarm log records in the local SQLite table alarmLog and reads them back for one user,
 * newest id first. insert keeps the table near MAX_SIZE rows by deleting one row before adding
 * when the cap is reached. Both selectAll overloads build a query and hand it to search, which
 * turns each cursor row into an AlarmLog. Every call opens its own DataBaseHelper and closes the
 * database before returning, so no connection is shared between calls.
 */
package com.welnonor.secom.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welnonor.secom.db.DataBaseHelper;
import com.welnonor.secom.entity.detector.AlarmLog;

import java.util.ArrayList;
import java.util.List;

public class DetectorDAO {

    /**
     * Row cap checked in insert; at 300 rows, one row is deleted and one inserted, so the count
     * stays at 300.
     */
    private static final int MAX_SIZE = 300;
    /**
     * The instance is built once, when SingleHolder is first loaded by this call.
     */
    public static DetectorDAO getInstance() {
        return SingleHolder.singleObject;
    }


    public void insert(Context context, AlarmLog log) {
        DataBaseHelper helper = new DataBaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The count comes from reading every row; the cursor is closed right after getCount.
        Cursor cursor = db.rawQuery("select * from alarmLog", null);
        int count = cursor.getCount();
        cursor.close();
        mLog("DataBase count is " + count);
        if (count >= MAX_SIZE) {
            // Only one row is removed, the first one the LIMIT 0,1 subquery returns, so a table
            // already above the cap does not shrink.
            db.execSQL("delete from alarmLog where id = (select id from alarmLog Limit 0,1)");
        }
        // The twelve placeholders bind in the order of the column list, so the getters must stay
        // in that same order.
        db.execSQL("insert into alarmLog (userTid, hostTid, detTid, channel, address, server, content, time, beforeTime, afterTime, absolutePath, thumb) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{
                        log.getUserTid(),
                        log.getHostTid(),
                        log.getDetTid(),
                        log.getChannel(),
                        log.getAddress(),
                        log.getServer(),
                        log.getContent(),
                        log.getTime(),
                        log.getBeforeTime(),
                        log.getAfterTime(),
                        log.getAbsolutePath(),
                        log.getThumb()
                });
        db.close();
    }

    public List<AlarmLog> selectAll(Context context, String userTid) {

        return search(context, "select * from alarmLog where userTid = ? order by id desc",
                new String[]{String.valueOf(userTid)});
    }

    /**
     * The content is wrapped in % signs, so any row whose content contains it as a substring
     * matches; a null content becomes the text "null".
     */
    public List<AlarmLog> selectAll(Context context, String userTid, String content) {
        return search(context, "select * from alarmLog where userTid = ? AND content LIKE ? order by id desc",
                new String[]{String.valueOf(userTid), "%" + content + "%"});
    }

    /**
     * Columns are looked up by name, so the query must select id and every column read below;
     * userTid is filtered on but not read into the record.
     */
    private List<AlarmLog> search(Context context, String sql, String[] args) {
        mLog(sql);
        DataBaseHelper helper = new DataBaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        List<AlarmLog> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String hostTid = cursor.getString(cursor.getColumnIndex("hostTid"));
            String detTid = cursor.getString(cursor.getColumnIndex("detTid"));
            int channel = cursor.getInt(cursor.getColumnIndex("channel"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            String server = cursor.getString(cursor.getColumnIndex("server"));
            String alarmContent = cursor.getString(cursor.getColumnIndex("content"));
            String time = cursor.getString(cursor.getColumnIndex("time"));
            int beforeTime = cursor.getInt(cursor.getColumnIndex("beforeTime"));
            int afterTime = cursor.getInt(cursor.getColumnIndex("afterTime"));
            String absolutePath = cursor.getString(cursor.getColumnIndex("absolutePath"));
            String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
            AlarmLog record = new AlarmLog(id, hostTid, detTid, channel, address, server, alarmContent, time, beforeTime, afterTime, absolutePath, thumb);
            list.add(record);
        }
        cursor.close();
        db.close();
        return list;
    }

    private static class SingleHolder {
        private static DetectorDAO singleObject = new DetectorDAO();
    }

    /**
     * msg must be non-null because toString is called on it.
     */
    private void mLog(Object msg) {
        Log.w("====>>>DetectorDAO", "" + msg.toString());
    }
}
