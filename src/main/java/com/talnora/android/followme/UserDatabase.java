/*
 * Keeps a single SQLiteOpenHelper over user.db for the process and appends rows to its actions
 * table. Each row holds an action name, a detail string and the time in whole seconds since the
 * epoch. getDatabase creates the helper on first use, under the class lock, and returns its
 * writable database.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's own database, apart from the show's: the log of what the user did.
 */
public class UserDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "user.db";
    private static UserDatabase instance;

    private UserDatabase(Context ctx) {
        // Version 1. onCreate makes the table the first time the file is opened.
        super(ctx, DATABASE_NAME, null, 1);
    }

    public static synchronized SQLiteDatabase getDatabase(Context ctx) {
        if (instance == null) {
            // The application context is held, so the single helper keeps no activity alive.
            instance = new UserDatabase(ctx.getApplicationContext());
        }
        return instance.getWritableDatabase();
    }

    public static void logAction(Context ctx, String action, String detail) {
        ContentValues values = new ContentValues();
        values.put("action", action);
        values.put("detail", detail);
        // Stored in seconds, so 12,345,678 ms becomes 12,345.
        values.put("time", System.currentTimeMillis() / 1000);
        getDatabase(ctx).insert("actions", null, values);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE actions (action TEXT, detail TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
