/*
 * Checks impression tracking after an ad is rendered. A render intent sent to the serving service
 * makes it call the ad's impression URL. On success the index row is flagged tracked and its
 * trigger row deleted. When offline or on a failing answer, the row stays untracked with its
 * trigger, and the next init retries it.
 */
package com.garlalin.androidsdk.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.garlalin.androidsdk.SdkHarness;
import com.garlalin.androidsdk.database.AdIndexStore;
import com.garlalin.androidsdk.database2.DatabaseHelper;
import com.garlalin.androidsdk.utils.DefaultManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;

public class AdTrackerJobTest extends SdkHarness {

    @Test
    public void renderedAdSendsItsImpressionAndIsMarkedTracked() {
        init("footer", "c56d78");
        // Row 1 must be marked shown before the render intent, as a view would have done on
        // display.
        new AdIndexStore(app).markShown(1);
        render(1);

        assertEquals(1, stub.impressions().size());
        assertEquals(true, stub.impressions().get(0).startsWith("creative 2001 uid "));
        assertEquals(1, count("SELECT * FROM ad_index WHERE _id=1 AND is_tracked=1"));
        // A tracked row's trigger row is deleted.
        assertEquals(0, count("SELECT * FROM ad_trigger WHERE ad_index_id=1"));
    }

    @Test
    public void adRenderedOfflineIsTrackedOnTheNextInit() {
        init("footer", "c56d78");
        new AdIndexStore(app).markShown(1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network stands for offline, so the impression is not sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        render(1);
        assertEquals(0, stub.impressions().size());
        assertEquals(1, count("SELECT * FROM ad_index WHERE _id=1 AND is_tracked=0"));

        useWifi();
        init("footer", "c56d78");
        assertEquals(1, stub.impressions().size());
        assertEquals(1, count("SELECT * FROM ad_index WHERE _id=1 AND is_tracked=1"));
    }

    @Test
    public void failedImpressionStaysUntrackedAndTheNextInitRetriesIt() throws Exception {
        init("footer", "c56d78");
        // Slot 0 holds the status code to answer with and slot 1 counts requests; an array lets
        // the handler lambda change both.
        int[] status = { 500, 0 };
        // Port 0 lets the system pick a free port.
        HttpServer impressions = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        impressions.createContext("/imp", exchange -> {
            status[1]++;
            // A length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        impressions.start();
        // Points every trigger's impression URL at the local server so its answer can be
        // controlled.
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL("UPDATE ad_trigger SET impression_url=?",
                new Object[] { "http://localhost:" + impressions.getAddress().getPort() + "/imp" });
        new AdIndexStore(app).markShown(1);
        render(1);
        assertEquals(1, status[1]);
        assertEquals(1, count("SELECT * FROM ad_index WHERE _id=1 AND is_tracked=0"));
        // A failed send keeps the trigger row for the retry.
        assertEquals(1, count("SELECT * FROM ad_trigger WHERE ad_index_id=1"));

        status[0] = 200;
        init("footer", "c56d78");
        impressions.stop(0);
        // The second init retries once; the 200 answer marks the row tracked and removes its
        // trigger.
        assertEquals(2, status[1]);
        assertEquals(1, count("SELECT * FROM ad_index WHERE _id=1 AND is_tracked=1"));
        assertEquals(0, count("SELECT * FROM ad_trigger WHERE ad_index_id=1"));
    }

    /** What a view does once it shows the ad of index row id */
    private void render(long id) {
        Intent intent = new Intent(DefaultManager.ACTION_ZEDO_ANDROID_SDK_AD_RENDERED);
        intent.setClass(app, ZedoAdServingService.class);
        intent.putExtra("_id", id);
        intent.putExtra("alias", "footer");
        app.startService(intent);
        host.deliverServiceIntents();
        awaitService();
    }
}
