package com.garlalin.androidsdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.androidsdk.database2.DatabaseHelper;
import com.garlalin.androidsdk.model.AdTrigger;

/**
 * Dao for accessing ad trigger records in database
 */
public final class AdTriggerDao {

    /**
     * Held for the lifetime of this object and never closed here.
     */
    private SQLiteDatabase database;

    /**
     * Opens the writable database of the shared helper
     */
    public AdTriggerDao(Context context) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        // Writable because insert and delete modify the ad_trigger table.
        database = databaseHelper.getWritableDatabase();
    }

    /**
     * Insert a new trigger record into database
     */
    public final long insert(final AdTrigger trigger) {
        ContentValues values = new ContentValues();

        values.put("ad_index_id", trigger.getAdIndexId());
        values.put("ad_id", trigger.getAdId());
        values.put("impression_url", trigger.getImpressionUrl());
        values.put("click_url",trigger.getClickUrl());
        values.put("rvt",trigger.getRenderViewToken());

        // Returns the new row id, or -1 if the insert fails.
        return database.insert("ad_trigger", null, values);
    }

    /**
     * Fetch ad trigger by index id
     */
    public final AdTrigger findByIndexId(final long adIndexId) {
        String query = "SELECT * FROM ad_trigger WHERE ad_index_id = ?";
        // The id is bound as a query argument rather than concatenated into the SQL.
        String[] args = { String.valueOf(adIndexId) };

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, args);

            AdTrigger trigger = null;
            // Only the first matching row is read. Any further rows with the same ad_index_id are
            // ignored, and null is returned when none match.
            if (cursor.moveToFirst()) {
                trigger = new AdTrigger();
                trigger.setAdIndexId(cursor.getInt(cursor.getColumnIndex("ad_index_id")));
                trigger.setAdId(cursor.getInt(cursor.getColumnIndex("ad_id")));
                trigger.setClickUrl(cursor.getString(cursor.getColumnIndex("click_url")));
                trigger.setImpressionUrl(cursor.getString(cursor.getColumnIndex("impression_url")));
                trigger.setRenderViewToken(cursor.getString(cursor.getColumnIndex("rvt")));
            }
            return trigger;
        } finally {
            // The cursor stays null if rawQuery throws, so it is closed only when it was opened.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Delete an existing trigger record by index id
     * @param adIndexId    ad index id
     * @return the number of records deleted
     */
    public final int deleteByIndexId(final long adIndexId) {
        // Returns 0 when no row has this index id.
        return database.delete("ad_trigger", "ad_index_id=?", new String[]{String.valueOf(adIndexId)});
    }
}
