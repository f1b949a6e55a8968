/*
 * Keeps a queue of ad entries in ad_index, each tagged with an alias, a type, a cookie, shown and
 * tracked flags, and a dtc timestamp, in the database shared through DatabaseHelper. saveIndex
 * appends entries, and the find methods pick the oldest entry for an alias that is unshown, within
 * the cache expiry window and whose ad_display row is marked downloaded, which links this table to
 * the display store. Callers then flip flags by _id through markShown and markTracked, and
 * getUntrackedShown lists entries shown but not yet tracked. deleteExpired prunes stale unshown
 * entries, while shown ones remain until they are tracked.
 */
package com.garlalin.androidsdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalin.androidsdk.database2.DatabaseHelper;
import com.garlalin.androidsdk.model.AdRecord;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdIndexStore {
    private SQLiteDatabase database;

    public AdIndexStore(Context context) {
        database = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Always inserts, even for a repeated ad_id. Returns the new _id, or -1 on failure. is_tracked
     * and is_shown both start from isTracked.
     */
    public final long saveIndex(AdRecord ad) {
        ContentValues values = new ContentValues();
        values.put("ad_id", ad.getAdId());
        values.put("ad_type", ad.getAdType());
        values.put("keyword", ad.getKeyword());
        values.put("alias", ad.getAlias());
        values.put("cookie", ad.getCookie());
        values.put("is_tracked", ad.isTracked());
        values.put("is_shown", ad.isTracked());
        values.put("dtc", ad.getTimestamp());
        return database.insert("ad_index", null, values);
    }

    /**
     * Matches on _id, not ad_id, so only this one queue entry changes even when the same ad was
     * queued more than once.
     */
    public final void markShown(long indexId) {
        ContentValues values = new ContentValues();
        values.put("is_shown", 1);
        database.update("ad_index", values, "_id = ?", new String[] {
            String.valueOf(indexId)
        });
    }

    public final void markTracked(long indexId) {
        ContentValues values = new ContentValues();
        values.put("is_tracked", 1);
        database.update("ad_index", values, "_id = ?", new String[] {
            String.valueOf(indexId)
        });
    }

    public final AdRecord findNextUnshown(String tag) {
        Cursor cursor;
        cursor = null;

        long now = System.currentTimeMillis();
        // min(_id) picks the entry inserted first. An entry is still live while dtc + expiry >
        // now; with dtc = T it is a candidate until the clock passes T +
        // CACHE_EXPIRY_MINUTES_IN_MILLIS. Only the alias is bound; the expiry and the current time
        // are written into the SQL as numbers.
        String query = "_id=(SELECT min(ai._id) FROM ad_index ai,ad_display ad WHERE ai.ad_id = ad.ad_id AND ad.is_downloaded=1 AND ai.alias=? AND ai.is_shown=0 AND (ai.dtc+" + DefaultManager.CACHE_EXPIRY_MINUTES_IN_MILLIS + ")>" + now + ")";

        query = "SELECT * " + " FROM ad_index WHERE " + query;
        cursor = database.rawQuery(query, new String[] {
            tag
        });

        try {
            // When no entry qualifies, the subquery yields NULL, no row matches and null comes
            // back.
            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                return cursorToIndex(cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public final AdRecord findNextUnshownNonHtml(String tag) {
        Cursor cursor;
        cursor = null;

        long now = System.currentTimeMillis();
        // Same selection as findNextUnshown, but entries whose ad_type is exactly "html" are
        // skipped; the "html" value is bound as the second argument.
        String query = "_id=(SELECT min(ai._id) FROM ad_index ai,ad_display ad WHERE ai.ad_id = ad.ad_id AND ad.is_downloaded=1 AND ai.alias=? AND ai.is_shown=0 AND (ai.dtc+" + DefaultManager.CACHE_EXPIRY_MINUTES_IN_MILLIS + ")>" + now + " AND ad_type" + "!=?)";

        query = "SELECT * " + " FROM ad_index WHERE " + query;
        cursor = database.rawQuery(query, new String[] {
                tag, "html"
        });

        try {
            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                return cursorToIndex(cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 
     * Delete unshown index rows whose cache time has passed
     * 
     * @return the number of deleted rows
     */
    public final int deleteExpired(long time) {
        // Shown rows are never removed here, whatever their age, so getUntrackedShown can still
        // find them; the time is supplied by the caller rather than read from the clock.
        String where = "is_shown= 0 AND (dtc+" + DefaultManager.CACHE_EXPIRY_MINUTES_IN_MILLIS + ") < " + time;
        return database.delete("ad_index", where, null);
    }

    public final String getCookie(String tag) {
        Cursor cursor;
        cursor = null;

        // SQLite fills a bare column next to MAX() from the row holding the maximum, so this is
        // the cookie of the most recent entry for the alias. With no matching rows the aggregate
        // still returns one row, with a NULL cookie, so null comes back.
        String query = "SELECT cookie,MAX(_id) FROM ad_index WHERE alias = ?";
        cursor = database.rawQuery(query, new String[] {
            tag
        });

        try {
            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("cookie"));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public final int countUnshown(String tag) {
        // Counts every unshown entry for the alias, including expired ones and ones whose media is
        // not downloaded, so it can be higher than the number the find methods can return.
        String query = "SELECT count(ad_id) FROM ad_index WHERE is_shown = 0 and alias = ?";
        Cursor cursor = database.rawQuery(query, new String[] {
            tag
        });
        try {
            if ((cursor != null) && (cursor.getCount() > 0) && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * 
     * @param cursor The Cursor containing a set of Ad Records
     * @return An Ad Record object
     */
    private static AdRecord cursorToIndex(Cursor cursor) {
        // Needs a cursor on a full ad_index row, because columns are looked up by name.
        AdRecord index = new AdRecord();
        index.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        index.setAdId(cursor.getInt(cursor.getColumnIndex("ad_id")));
        index.setAdType(cursor.getString(cursor.getColumnIndex("ad_type")));
        index.setKeyword(cursor.getString(cursor.getColumnIndex("keyword")));
        index.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
        index.setCookie(cursor.getString(cursor.getColumnIndex("cookie")));

        // is_shown is not read into the record, so a mapped AdRecord does not carry its shown
        // state.
        index.setTracked(readBoolean(cursor, "is_tracked"));
        index.setTimestamp(cursor.getLong(cursor.getColumnIndex("dtc")));

        return index;
    }

    private static boolean readBoolean(Cursor cursor, String columnName) {
        int value = cursor.getInt(cursor.getColumnIndex(columnName));
        return value == 1;
    }

    /**
     * 
     * @return A list of Ad Index records
     */
    public final List getUntrackedShown() {
        Cursor cursor = database.rawQuery("SELECT * FROM ad_index WHERE is_shown = 1 AND is_tracked = 0", null);
        try {
            if ((cursor != null) && (cursor.getCount() > 0)) {
                List indices = new ArrayList();
                // A fresh cursor sits before the first row, so moveToNext visits every row,
                // including the first.
                while (cursor.moveToNext()) {
                    indices.add(cursorToIndex(cursor));
                }
                return indices;
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return Collections.emptyList();

    }

}
