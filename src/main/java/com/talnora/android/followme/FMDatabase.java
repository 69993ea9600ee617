package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.TimeZone;

/**
 * The show's database: exhibitors, events, speakers, places, abstracts and the rest of the show's
 * content. Its tables are made from schema.sql in the assets.
 */
public class FMDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "show.db";
    private static FMDatabase instance;

    private final Context context;

    private FMDatabase(Context ctx) {
        super(ctx, DATABASE_NAME, null, 1);
        this.context = ctx;
    }

    public static synchronized SQLiteDatabase getDatabase(Context ctx) {
        if (instance == null) {
            instance = new FMDatabase(ctx.getApplicationContext());
        }
        return instance.getWritableDatabase();
    }

    /**
     * The show's time zone, in which its dates are shown.
     */
    public static TimeZone getTimeZone(Context ctx) {
        return TimeZone.getTimeZone(SyncEngine.getSettings(ctx).optString("timeZone", "UTC"));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            for (String statement : SyncEngine.readAsset(this.context, "schema.sql").split(";")) {
                if (statement.trim().length() > 0) {
                    db.execSQL(statement);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("The show's schema can't be read", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
