/*
 * Checks how the ad index store chooses, counts and purges rows for an alias. Each case seeds rows
 * through the `index` helper, marks some as shown and then queries the store. A row is eligible
 * next only if it is unshown, has downloaded media and is not expired. Expiry is driven by the
 * stored timestamp.
 */
package com.garlalin.androidsdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garlalin.androidsdk.SdkHarness;
import com.garlalin.androidsdk.model.AdMetadata;
import com.garlalin.androidsdk.model.AdRecord;

import org.junit.Test;

public class AdIndexStoreTest extends SdkHarness {

    private AdIndexStore store;
    private final long now = System.currentTimeMillis();
    /**
     * Thirty-one minutes before `now`, which the store treats as expired in both tests, while
     * `now` itself is fresh.
     */
    private final long expired = now - 31 * 60 * 1000L;

    @Test
    public void nextAdIsTheOldestUnshownDownloadedAndUnexpiredOne() {
        store = new AdIndexStore(app);
        long shown = index(1, "stdBanner", now, true);
        index(2, "stdBanner", now, false);
        index(3, "stdBanner", expired, true);
        long html = index(4, "html", now, true);
        long banner = index(5, "stdBanner", now, true);
        index(6, "stdBanner", now, true);
        store.markShown(shown);

        // Row 1 is shown, row 2 is not downloaded and row 3 is expired, so row 4 is the first
        // eligible row in insertion order.
        assertEquals(html, store.findNextUnshown("home").getId());
        // When html is excluded, row 4 is skipped and the next eligible row, 5, is returned.
        assertEquals("offline no html", banner, store.findNextUnshownNonHtml("home").getId());
        assertNull(store.findNextUnshown("other"));
        // The count covers unshown rows 2 to 6, including the undownloaded and expired ones: 5 in
        // all.
        assertEquals(5, store.countUnshown("home"));
    }

    @Test
    public void deleteExpiredRemovesOnlyUnshownExpiredRows() {
        store = new AdIndexStore(app);
        long shownExpired = index(1, "stdBanner", expired, true);
        index(2, "stdBanner", expired, true);
        long fresh = index(3, "stdBanner", now, true);
        store.markShown(shownExpired);

        // Only row 2 goes: row 1 is expired but shown, and row 3 is fresh.
        assertEquals(1, store.deleteExpired(now));
        assertEquals(fresh, store.findNextUnshown("home").getId());
        assertEquals(1, store.countUnshown("home"));
    }

    /**
     * Saves the ad's metadata first with its downloaded flag, so the store's downloaded check has
     * a row to join against, then saves the index record and returns the id that `saveIndex`
     * assigns.
     */
    private long index(int adId, String type, long dtc, boolean downloaded) {
        AdMetadata ad = new AdMetadata();
        ad.setAdId(adId);
        ad.setDownloaded(downloaded);
        new AdDisplayStore(app).saveAd(ad);
        AdRecord record = new AdRecord();
        record.setAdId(adId);
        record.setAdType(type);
        record.setAlias("home");
        record.setTimestamp(dtc);
        return store.saveIndex(record);
    }
}
