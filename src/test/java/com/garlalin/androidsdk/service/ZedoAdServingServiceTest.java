/*
 * Checks the serving service's fetch cycle against a stub ad server. It covers request parameters,
 * media and html caching, skipping answers with no ad kind, per-network quotas, stopping on empty
 * or unavailable answers, and resumable downloads. Each `init` or connectivity broadcast triggers
 * a fetch, and `awaitService` waits for it before the database, files and recorded requests are
 * asserted on.
 */
package com.garlalin.androidsdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;

import com.garlalin.androidsdk.SdkHarness;
import com.garlalin.androidsdk.database.AdDisplayStore;
import com.garlalin.androidsdk.model.AdMetadata;
import com.garlalin.androidsdk.utils.DefaultManager;
import com.garlalin.androidsdk.utils.Preferences;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import adserver.StubAdServer;

import org.junit.Test;

public class ZedoAdServingServiceTest extends SdkHarness {

    @Test
    public void fetchCachesPngGifAndHtmlAdsAndBroadcastsAdReady() {
        useWifi();
        init("home", "c12d34s5");

        Map<String, String> request = stub.adRequests().get(0);
        assertEquals("1234", request.get("n"));
        // The id "c12d34s5" splits into c 12, d 34 and s 5.
        assertEquals("12", request.get("c"));
        assertEquals("34", request.get("d"));
        assertEquals("5", request.get("s"));
        assertTrue(request.get("ct").contains("^con:wifi^osn:Android^"));
        // Each fetched ad gets an unshown index row and a trigger row.
        assertEquals(5, count("SELECT * FROM ad_index WHERE alias='home' AND is_shown=0"));
        assertEquals(5, count("SELECT * FROM ad_trigger"));
        AdDisplayStore store = new AdDisplayStore(app);
        AdMetadata png = store.getAd(1001);
        assertTrue(png.isDownloaded());
        assertEquals(320, png.getWidth());
        assertTrue(new File(png.getDownloadedPath()).length() > 0);
        // Cached media is named from the ad id twice plus the media's extension.
        assertTrue(store.getAd(1002).getDownloadedPath().endsWith("1002_1002.gif"));
        AdMetadata html = store.getAd(1003);
        assertTrue(html.isDownloaded());
        // The cached html holds both the MRAID script and the ad's own expand call.
        assertTrue(html.getContent().contains("var mraid") && html.getContent().contains("mraid.expand()"));
        assertEquals(1, adReadyCount);
        // The user agent is assembled from the OS release, model and firmware build, ending in the
        // SDK's tag.
        assertEquals("Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " "
                + AdDisplayStore.getFirmwareBuild() + "/" + Build.MODEL + ") ZAndroidSdk", DefaultManager.getZedoUserAgent());
    }

    @Test
    public void answersWithoutAnAdKindAreSkippedAndTheFetchGoesOn() throws Exception {
        // A creative with tracking and cookie data but no ad kind: the first answer has an empty
        // `adContent`, the second none.
        String head = "{\"creativeId\":7,\"trackingData\":{\"impressionUrl\":\"https://localhost/imp\"},"
                + "\"persistantData\":{\"cookie\":\"uid=7\"}";
        List<String> answers = new ArrayList<>(List.of(head + ",\"adContent\":{}}", head + "}"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StubAdServer.localhostTls()));
        server.createContext("/asw/fns.json", exchange -> {
            // Each answer is served once; a third request would find the list empty and throw in
            // the handler.
            byte[] body = answers.remove(0).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Sends ad requests to this server instead of the stub.
        DefaultManager.AD_SERVER_API_DOMAIN = "localhost:" + server.getAddress().getPort();
        init("home", "c12d34s5");
        server.stop(0);
        // Both answers were fetched and neither was stored, yet ad ready is still broadcast once.
        assertTrue("both answers asked for", answers.isEmpty());
        assertEquals(0, count("SELECT * FROM ad_index"));
        assertEquals(1, adReadyCount);
    }

    @Test
    public void quotaFollowsNetworkSpeedAndUnshownAds() {
        init("home", "c12d34s5");
        // Without wifi, the quota is 2 requests.
        assertEquals("a slow network fetches two", 2, stub.adRequests().size());

        useWifi();
        fetchAgain();
        // On wifi the quota is 5, so with 2 ads unshown, 3 more are requested.
        assertEquals("a fast network tops up to five", 5, stub.adRequests().size());

        fetchAgain();
        // With 5 unshown ads, at least 3, no request is made.
        assertEquals("three or more unshown ads fetch none", 5, stub.adRequests().size());
    }

    @Test
    public void emptyAnswerStopsFetchingUntilTheNextInit() {
        init("nothing", "c99d99");
        // The empty answer ends the first init after 2 requests and stores nothing.
        assertEquals(2, stub.adRequests().size());
        assertEquals(0, count("SELECT * FROM ad_index"));

        fetchAgain();
        assertEquals(2, stub.adRequests().size());

        // Once the first init is marked done, a new init fetches again: 2 more requests.
        Preferences.setFirstInitDone(app, true);
        init("nothing", "c99d99");
        assertEquals(4, stub.adRequests().size());
    }

    @Test
    public void unavailableServerStopsOnlyThatAlias() throws Exception {
        stub.stop();
        // A fresh stub replaces the default one with different constructor arguments; its domain
        // becomes the API domain.
        stub = new StubAdServer(0, 1);
        DefaultManager.AD_SERVER_API_DOMAIN = stub.domain();
        useWifi();
        init("home", "c12d34s5", "footer", "c56d78");
        // home: one ad, then 503 ends its loop; footer: 503 at once
        assertEquals(3, stub.adRequests().size());
        // Only the ad fetched for "home" before its 503 is stored.
        assertEquals(1, count("SELECT * FROM ad_index"));
    }

    @Test
    public void mediaDownloadResumesFromThePartialFile() throws Exception {
        File dir = app.getFilesDir();
        String url = "https://" + stub.domain() + "/media/2002.png";
        // Returns true when bytes were written; 4096 is passed as the last argument on every call.
        assertTrue(AdDisplayStore.downloadFile(url, "whole.png", dir.getPath(), 4096));
        byte[] whole = Files.readAllBytes(new File(dir, "whole.png").toPath());
        // A null name saves under the URL's last path segment.
        assertTrue(AdDisplayStore.downloadFile(url, null, dir.getPath(), 4096));
        assertTrue("no name: the URL's", Arrays.equals(whole, Files.readAllBytes(new File(dir, "2002.png").toPath())));
        // Leaves the first 100 bytes as a partial file to resume from.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "part.png"))) {
            out.write(Arrays.copyOf(whole, 100));
        }

        assertTrue(AdDisplayStore.downloadFile(url, "part.png", dir.getPath(), 4096));
        assertTrue(Arrays.equals(whole, Files.readAllBytes(new File(dir, "part.png").toPath())));
        // Returns false when the file is already complete.
        assertFalse("a complete file has nothing left to fetch",
                AdDisplayStore.downloadFile(url, "part.png", dir.getPath(), 4096));

        // This server ignores ranges and always answers 200 with the whole body.
        HttpServer noRanges = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        noRanges.createContext("/media/", exchange -> {
            exchange.sendResponseHeaders(200, whole.length);
            exchange.getResponseBody().write(whole);
            exchange.close();
        });
        noRanges.start();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "part.png"))) {
            out.write(Arrays.copyOf(whole, 100));
        }
        assertTrue(AdDisplayStore.downloadFile("http://localhost:" + noRanges.getAddress().getPort() + "/media/2002.png",
                "part.png", dir.getPath(), 4096));
        noRanges.stop(0);
        // A full 200 answer overwrites the partial file rather than being appended to it.
        assertTrue("a 200 answer replaces the part", Arrays.equals(whole, Files.readAllBytes(new File(dir, "part.png").toPath())));
    }

    /** A connectivity change, which makes the service fetch again. */
    private void fetchAgain() {
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        awaitService();
    }
}
