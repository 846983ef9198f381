/*
 * Keeps download records, each a link and a time string, in one SQLite table keyed by an
 * autoincrement ID. It offers insert, a newest-first listing, update, and delete by ID or by time.
 * Every write method holds the write half of one shared read-write lock, and the listing query
 * holds the read half. The database is opened through getWritableDatabase or getReadableDatabase
 * inside each call.
 */
package com.bravirix.instadownloader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "downloader_db";
    public static final String DATABASE_TABLE = "downloader_table";
    public static final String COL_1 = "ID";
    public static final String COL_2 = "link";
    public static final String COL_3 = "time";
    /**
     * The lock pair belongs to this helper instance, so it orders calls only among threads that
     * share this object.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock r = rwl.readLock();
    private final Lock w = rwl.writeLock();

    public DatabaseHelper(Context context){
        // Schema version 1; raising this number makes onUpgrade run.
        super(context, DATABASE_NAME,null,1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT gives each inserted row a new, larger ID, while link and time are stored
        // as text.
        db.execSQL("create table " + DATABASE_TABLE +" ( " +
                COL_1+" INTEGER PRIMARY KEY AUTOINCREMENT"+
                ","+COL_2+" VARCHAR, "+
                COL_3+" VARCHAR"+
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored row and recreates the table empty.
        db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
        onCreate(db);
    }

    public long insertData(String link, String time){
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(COL_2, link);
            contentValues.put(COL_3, time);
            // Returns the new row's ID, or -1 if the insert fails.
            return db.insert(DATABASE_TABLE, null, contentValues);
        }finally {
            w.unlock();
        }
    }

    public Cursor getData(){
        r.lock();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Descending ID order puts the most recently inserted rows first.
            return db.rawQuery("Select * from "+DATABASE_TABLE+" ORDER BY "+COL_1+" DESC ",null);
        }finally {
            r.unlock();
        }
    }

    public Integer deleteData(String id){
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Returns how many rows were removed, which is zero when no row has this ID.
            return db.delete(DATABASE_TABLE, COL_1 + "=?", new String[]{id});
        }finally {
            w.unlock();
        }
    }

    public Integer deleteByDate(String date){
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Matches the time text exactly, so date must use the same format that insertData
            // stored.
            return db.delete(DATABASE_TABLE, COL_3 + "=?", new String[]{date});
        }finally {
            w.unlock();
        }
    }

    public boolean updateData(String id, String link, String time) {
        w.lock();
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            // The row's own ID is written back unchanged, so its key stays the same.
            contentValues.put(COL_1, id);
            contentValues.put(COL_2, link);
            contentValues.put(COL_3, time);
            long result = db.update(DATABASE_TABLE, contentValues, COL_1 + "=?", new String[]{id});
            if (result == -1) {
                return false;
            } else {
                return true;
            }
        }finally {
            w.unlock();
        }
    }
}
