/*
 * Checks ZedoAndroidSdk.init. On success it stores the network id, the alias list and each alias's
 * id parts in shared preferences, and starts the service with ACTION_ZEDO_SDK_INIT. It does
 * nothing when the network id is empty, the alias map is empty, or ACCESS_NETWORK_STATE or
 * INTERNET is denied. With Play services shadowed in, the advertising id is stored. A launch after
 * the first deletes cached media more than a day old and keeps newer media. The nested classes are
 * Robolectric shadows for the Play services calls.
 */
package com.garlalin.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garlalin.androidsdk.database.AdDisplayStore;
import com.garlalin.androidsdk.model.AdMetadata;
import com.garlalin.androidsdk.utils.Preferences;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each test starts from SdkHarness's reset statics, so any preferences found here were written by
 * that test's own init calls.
 */
public class ZedoAndroidSdkTest extends SdkHarness {

    @Test
    public void initStoresAliasIdsAndStartsTheService() {
        Map<String, String> aliases = new HashMap<>();
        aliases.put("home", "c12d34s5");
        aliases.put("footer", "c56d78");
        // init only queues the service intent on the shadow application. Nothing delivers it in
        // this test, so only its action is checked.
        ZedoAndroidSdk.init(app, "1234", aliases);

        SharedPreferences home = app.getSharedPreferences("home", Context.MODE_PRIVATE);
        // The test expects each alias's id split into c, d and s values, stored in a preference
        // file named after the alias.
        assertEquals("12", home.getString("c", null));
        assertEquals("34", home.getString("d", null));
        assertEquals("5", home.getString("s", null));
        assertNull(app.getSharedPreferences("footer", Context.MODE_PRIVATE).getString("s", null));
        assertEquals("1234", Preferences.getNetworkId(app));
        // The aliases are kept as one comma-separated string, so two aliases give two parts.
        assertEquals(2, Preferences.getAliases(app).split(",").length);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ZedoAndroidSdk.ACTION_ZEDO_SDK_INIT, started.getAction());
    }

    @Test
    public void initRefusesWithoutNetworkIdAliasesOrPermissions() {
        Map<String, String> aliases = Collections.singletonMap("home", "c12d34s5");
        // Four calls, each with exactly one condition failing: an empty network id, an empty alias
        // map, then each denied permission. The asserts expect none of them to write preferences
        // or start the service.
        ZedoAndroidSdk.init(app, "", aliases);
        ZedoAndroidSdk.init(app, "1234", new HashMap<String, String>());
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ZedoAndroidSdk.init(app, "1234", aliases);
        // Granted back so that only INTERNET is missing in the last call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        ZedoAndroidSdk.init(app, "1234", aliases);

        assertNull(shadowOf(app).getNextStartedService());
        assertNull(Preferences.getAliases(app));
        assertNull(Preferences.getNetworkId(app));
        assertNull(app.getSharedPreferences("home", Context.MODE_PRIVATE).getString("c", null));
    }

    /** Google Play services on the device, answering the advertising id lookup */
    @Implements(AdvertisingIdClient.class)
    public static class PlayServicesAdvertisingId {
        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            // A fixed id with limit-ad-tracking false, so the stored value can be compared
            // exactly.
            return new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        }
    }

    /** Its class set-up needs androidx.fragment, which only a real host app brings. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        /**
         * An empty static initializer keeps the real class set-up from running.
         */
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // Reports Play services as available to any code that checks.
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = { PlayServicesAdvertisingId.class, PlayServicesPresent.class },
            instrumentedPackages = "com.google.android.gms")
    public void initStoresTheAdvertisingIdFromPlayServices() {
        ZedoAndroidSdk.init(app, "1234", Collections.singletonMap("home", "c12d34s5"));
        // The id is stored off the calling thread, so the looper runs until it appears, for 10
        // seconds at most.
        host.runUntil(() -> Preferences.getAdvertisingId(app) != null, 10000);

        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", Preferences.getAdvertisingId(app));
        // No location was simulated in this test, so none is stored.
        assertNull(Preferences.getLongitude(app));
    }

    @Test
    public void laterInitDeletesMediaOlderThanADay() throws Exception {
        // 25 and 23 hours old put the two files on either side of the one-day limit; 25 * 3600 *
        // 1000 ms is 90,000,000 ms.
        File old = media(1, System.currentTimeMillis() - 25 * 3600 * 1000L);
        File fresh = media(2, System.currentTimeMillis() - 23 * 3600 * 1000L);
        Map<String, String> aliases = Collections.singletonMap("home", "c12d34s5");

        // Preferences were reset by SdkHarness, so this call counts as the first launch.
        ZedoAndroidSdk.init(app, "1234", aliases);
        assertTrue("the first launch keeps all media", old.exists());

        // Set by hand so the next init takes the later-launch path.
        Preferences.setFirstInitDone(app, true);
        ZedoAndroidSdk.init(app, "1234", aliases);
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        AdDisplayStore store = new AdDisplayStore(app);
        // The deletion also removes ad 1's ad_display row, while ad 2 keeps its row with the
        // downloaded flag.
        assertNull(store.getAd(1));
        assertTrue(store.getAd(2).isDownloaded());
    }

    /**
     * Writes a three-byte file named adId_ad.png in the files dir, which SdkHarness also makes the
     * media storage path. It then saves an ad_display record pointing at that file with the given
     * download time.
     */
    private File media(int adId, long downloadedAt) throws Exception {
        File file = new File(app.getFilesDir(), adId + "_ad.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        AdMetadata ad = new AdMetadata();
        ad.setAdId(adId);
        ad.setDownloaded(true);
        ad.setDownloadedPath(file.getAbsolutePath());
        ad.setTimestamp(downloadedAt);
        new AdDisplayStore(app).saveAd(ad);
        return file;
    }
}
