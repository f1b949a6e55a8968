/*
 * Checks the `ct` parameter of ad requests: the saved location goes in as lat and long, and the
 * ifa is the stored advertising id when one is set, otherwise the Android id.
 */
package com.garlalin.androidsdk.utils;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.garlalin.androidsdk.SdkHarness;

import java.util.Map;

import org.junit.Test;

public class AdRequestUrlBuilderTest extends SdkHarness {

    @Test
    public void savedLocationTravelsAsLatLong() {
        init("home", "c12d34s5");
        // The location is set after init, so the connectivity broadcast's fetch is the one that
        // carries it.
        host.simulateLocation(48.8566, 2.3522);
        useWifi();
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        awaitService();

        // Only the last request follows the location change.
        Map<String, String> last = stub.adRequests().get(stub.adRequests().size() - 1);
        assertTrue(last.get("ct"), last.get("ct").contains("^lat:48.8566^long:2.3522^"));
    }

    @Test
    public void ifaIsTheStoredAdvertisingIdElseAndroidId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        assertTrue(ct().endsWith("^ifa:android-id-1"));

        // Once stored, the advertising id replaces the Android id.
        Preferences.setAdvertisingId(app, "38400000-8cf0-11bd-b23e-10b96e40000d");
        assertTrue(ct().endsWith("^ifa:38400000-8cf0-11bd-b23e-10b96e40000d"));
    }

    /**
     * Builds a request URL for "home" and returns its decoded `ct` query parameter.
     */
    private String ct() {
        return Uri.parse(AdRequestUrlBuilder.buildAdRequestUrl(app, "home")).getQueryParameter("ct");
    }
}
