/*
 * Keeps a table of usage text bodies in the local SQLite database, accessed through one shared
 * UsageDAO instance. insert adds a body; getLast returns one row, and delete removes a row by its
 * id. Each method opens its own DataBaseHelper connection and closes it before returning.
 */
package com.welnonor.secom.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welnonor.secom.db.DataBaseHelper;
import com.welnonor.secom.frame.usage.UsageDB;

public class UsageDAO {

    public static UsageDAO getInstance() {
        return SingleHolder.singleObject;
    }

    public void insert(Context context, String usage) {
        DataBaseHelper helper = new DataBaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("insert into usage (body) values (?)",
                new Object[]{usage});
        db.close();
    }

    /**
     * Returns the single row an unordered limit 1 query yields, or null when the table is empty.
     */
    public UsageDB getLast(Context context) {
        DataBaseHelper helper = new DataBaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from usage limit 1", null);
        UsageDB usage = null;
        if (cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String body = cursor.getString(cursor.getColumnIndex("body"));
            usage = new UsageDB(id, body);
        }
        cursor.close();
        db.close();
        return usage;
    }

    /**
     * No error arises when the id matches no row; nothing is deleted.
     */
    public void delete(Context context, int id) {
        DataBaseHelper helper = new DataBaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("delete from usage where id = ?",
                new Object[]{id});
        db.close();
    }

    /**
     * Rows are only written to the debug log in ascending id order; nothing is returned.
     */
    public void selectAll(Context context) {
        DataBaseHelper helper = new DataBaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from usage order by id asc", null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String body = cursor.getString(cursor.getColumnIndex("body"));
            Log.d("UsageDAO", id + ": " + body);
        }
        cursor.close();
        db.close();
    }

    private static class SingleHolder {
        private static UsageDAO singleObject = new UsageDAO();
    }
}
