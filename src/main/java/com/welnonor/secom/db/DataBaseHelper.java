/*
 * Opens the SQLite database "secom" at schema version 1 and, the first time it is created, builds
 * two tables: alarmLog for alarm records (device ids, channel, address, server, content, time,
 * before/after offsets and file paths) and usage for text bodies up to the declared length. No
 * step migrates existing data when the version changes.
 */
package com.welnonor.secom.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {

    //定义一个构造函数
    public DataBaseHelper(Context context )
    {
        //必须通过super调用父类的构造函数
        super(context,"secom",null,1);
    }
    //当某个应用程序第一次使用数据库时，会自动调用Help类的onCreate方法。我们可以在这个方法中调用建表语句，完成数据库的初始化。
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("DataBaseHelper","onCreate()");
        // SQLite treats the varchar(255) sizes as type affinity and does not enforce them; id
        // autoincrements, so row ids are never reused after deletes.
        db.execSQL("create table alarmLog(id integer primary key autoincrement, userTid varchar(255), hostTid varchar(255), detTid varchar(255), channel integer, address varchar(255), server varchar(255), content varchar(255), time varchar(255), beforeTime integer, afterTime integer, absolutePath varchar(255), thumb varchar(255))");
        db.execSQL("create table usage(id integer primary key autoincrement, body varchar(1024))");

    }
    /**
     * 数据库升级时调用，目前只记录版本号。
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.w("DataBaseHelper","onUpgrade()" + " oldVersion -> " +oldVersion+"  newVersion -> "+ newVersion);
    }
}
