/*
 * Stores lamp entries in one SQLite table of ten TEXT columns and turns rows back into LineMode
 * objects. There is one helper per process, built on the application context, for a database file
 * at version 1. insert and query take the table name from the caller, while delete always targets
 * Line. COLUMNS fixes the order used both to write values and to read them back by index.
 */
package com.timer.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.home.ledble.activity.line.LineMode;

import java.util.ArrayList;
import java.util.List;

/** The saved lamps: table Line, one row a LineMode. */
public class MyDataBaseLINE extends SQLiteOpenHelper {

    private static final String TABLE = "Line";
    /**
     * insert pairs its parameters with names in this order, and query reads by index in this
     * order: 0 for title through 9 for mac6. Reordering only this array would shift every field.
     */
    private static final String[] COLUMNS = {"title", "flagBit", "powerOn", "appStr",
            "mac1", "mac2", "mac3", "mac4", "mac5", "mac6"};

    private static MyDataBaseLINE instance;

    private MyDataBaseLINE(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        super(context.getApplicationContext(), "LedBleLine.db", null, 1);
    }

    /**
     * Because the method is synchronized, two threads arriving first at once still get one
     * instance. Only the first caller's context is used.
     */
    public static synchronized MyDataBaseLINE getInstance(Context context) {
        if (instance == null) {
            instance = new MyDataBaseLINE(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Joining with " TEXT, " types every column except the last, and the trailing " TEXT"
        // covers that one, giving title TEXT, flagBit TEXT, … mac6 TEXT.
        db.execSQL("CREATE TABLE " + TABLE + " (" + String.join(" TEXT, ", COLUMNS) + " TEXT)");
    }

    /**
     * Empty, so raising the version past 1 runs nothing against an existing table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(String table, String title, String flagBit, String powerOn, String appStr,
                       String mac1, String mac2, String mac3, String mac4, String mac5, String mac6) {
        // Same order as COLUMNS, so index i pairs each value with its column name. A null argument
        // is stored as SQL NULL.
        String[] values = {title, flagBit, powerOn, appStr, mac1, mac2, mac3, mac4, mac5, mac6};
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            contentValues.put(COLUMNS[i], values[i]);
        }
        getWritableDatabase().insert(table, null, contentValues);
    }

    /** Every row of the table, in the order they were added. */
    public List<LineMode> query(String table) {
        List<LineMode> list = new ArrayList<>();
        // Sorting by SQLite's implicit rowid, which grows as rows are added, is what produces the
        // insertion order.
        Cursor cursor = getReadableDatabase().query(table, COLUMNS, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            LineMode lineMode = new LineMode();
            // Indexes 0 to 9 follow COLUMNS because COLUMNS is the projection itself. A NULL cell
            // reads back as null.
            lineMode.setTitle(cursor.getString(0));
            lineMode.setFlagBit(cursor.getString(1));
            lineMode.setPowerOn(cursor.getString(2));
            lineMode.setAppStr(cursor.getString(3));
            lineMode.setMac1(cursor.getString(4));
            lineMode.setMac2(cursor.getString(5));
            lineMode.setMac3(cursor.getString(6));
            lineMode.setMac4(cursor.getString(7));
            lineMode.setMac5(cursor.getString(8));
            lineMode.setMac6(cursor.getString(9));
            list.add(lineMode);
        }
        // The cursor is released before returning; the list is a new one built on each call.
        cursor.close();
        return list;
    }

    /** Deletes the rows of Line that the where clause picks. */
    public void delete(String whereClause, String[] whereArgs) {
        // A null whereClause deletes every row, and whereArgs fill the ? placeholders in order.
        getWritableDatabase().delete(TABLE, whereClause, whereArgs);
    }
}
