/*
 * Keeps a single salt string in the salt table of a SQLite database named UserDB, always in the
 * row with id 1. One shared instance is handed out by getInstance, and addSalt, getSalt,
 * updateSalt and deleteSalt all address that fixed row. The plugin calls getSalt first and treats
 * its exception as "no salt stored", calling addSalt only in that case.
 */
package com.dalrotia.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "UserDB";

    // Salt table name
    private static final String TABLE_SALT = "salt";

    // Salt Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_SALT = "salt";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile DatabaseHandler instance = null;

    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The first Context passed creates the instance; contexts passed on later calls are ignored.
     */
    public static DatabaseHandler getInstance(Context c) {
        if (instance == null) {
            synchronized (DatabaseHandler.class) {
                if (instance == null) instance = new DatabaseHandler(c);
            }
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; id is the integer primary key, so at
        // most one row can have id 1.
        String CREATE_SALT_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_SALT + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_SALT + " TEXT" + ")";
        db.execSQL(CREATE_SALT_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SALT);

        // Create tables again
        onCreate(db);
    }

    void addSalt(Salt salt) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SALT, salt.getValue());
        // The id is fixed at 1; if that row already exists, insert returns -1 instead of throwing,
        // and the old salt stays.
        values.put(KEY_ID, 1);

        // Inserting Row
        db.insert(TABLE_SALT, null, values);
        //2nd argument is String containing nullColumnHack
        db.close(); // Closing database connection
    }

    Salt getSalt() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_SALT, new String[] { KEY_ID,
                        KEY_SALT }, KEY_ID + "=?",
                new String[] { String.valueOf(1) }, null, null, null);
        Salt salt=null;
        if (cursor != null){
            // With no row, moveToFirst returns false and getString throws; callers treat that
            // exception as no salt stored. The cursor is closed either way.
            try {
                cursor.moveToFirst();
                // Column 0 is the id, parsed back to an int, and column 1 is the salt text,
                // matching the column order requested in the query.
                salt = new Salt(Integer.parseInt(cursor.getString(0)),
                        cursor.getString(1));
            } finally {
                cursor.close();
            }

        }

        return salt;
    }

    /**
     * Returns the number of rows changed: 1 when the salt row exists and 0 otherwise, since id is
     * the primary key.
     */
    public int updateSalt(Salt salt) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SALT, salt.getValue());

        // updating row
        return db.update(TABLE_SALT, values, KEY_ID + " = ?",
                new String[] { String.valueOf(1) });
    }

    public void deleteSalt() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deleting when no row exists changes nothing and does not throw.
        db.delete(TABLE_SALT, KEY_ID + " = ?",
                new String[] { String.valueOf(1) });
        // The next getWritableDatabase or getReadableDatabase call on the helper opens the
        // database again, so later calls still work after this close.
        db.close();
    }

}
