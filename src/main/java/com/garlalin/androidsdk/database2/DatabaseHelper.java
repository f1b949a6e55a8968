package com.garlalin.androidsdk.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance = null;
    private static String TAG = "SqlHelper";

    private DatabaseHelper(Context context) {
        super(context, "zedodroidsdk.sqlite", null, 2);
    }

    /**
     * It is synchronized so concurrent first calls build only one helper, and it keeps the
     * application context rather than the caller's.
     */
    public static synchronized DatabaseHelper getInstance(Context con) {
        if (instance == null) {
            instance = new DatabaseHelper(con.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys = ON;");
        String index = "CREATE TABLE IF NOT EXISTS ad_index (_id INTEGER PRIMARY KEY AUTOINCREMENT,ad_id INTEGER,ad_type TEXT,keyword TEXT,alias TEXT,is_shown BOOLEAN,is_tracked BOOLEAN,cookie TEXT,dtc INTEGER);";
        db.execSQL(index);

        String display = "CREATE TABLE IF NOT EXISTS ad_display (ad_id INTEGER,content TEXT,is_downloaded BOOLEAN,downloaded_path TEXT,width INTEGER,height INTEGER,dim TEXT,dtc INTEGER);";
        db.execSQL(display);

        // Deleting an ad_index row removes its ad_trigger rows through ON DELETE CASCADE.
        String trigger = "CREATE TABLE IF NOT EXISTS ad_trigger (ad_index_id INTEGER,ad_id INTEGER,impression_url TEXT,click_url TEXT,rvt TEXT,FOREIGN KEY (ad_index_id) REFERENCES ad_index (_id) ON DELETE CASCADE);";
        db.execSQL(trigger);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // apply each schema step between the old and the new version
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            // Going from version 1 to 2 runs only case 2, while any later version number falls
            // through to default and changes nothing.
            switch (i) {
                case 2:
                    // ad_display is not dropped, so its rows survive, and onCreate leaves it alone
                    // because of IF NOT EXISTS.
                    db.execSQL("DROP TABLE ad_index");
                    db.execSQL("DROP TABLE ad_trigger");
                    onCreate(db);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // onConfigure runs before onCreate and onUpgrade, so the cascade is already active during
        // schema changes.
        db.execSQL("PRAGMA foreign_keys = ON;");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("PRAGMA foreign_keys = ON;");
    }
}
