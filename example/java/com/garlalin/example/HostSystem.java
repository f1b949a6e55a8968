package com.garlalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.garlalin.androidsdk.service.ZedoAdServingService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What Android does for a host app under Robolectric: it grants the manifest's permissions,
 * delivers the intents the SDK starts to one ZedoAdServingService and runs the main looper while
 * the SDK's background threads work.
 */
public final class HostSystem {

    private final Application app = RuntimeEnvironment.getApplication();
    private ZedoAdServingService service;
    private int startId;

    /** The host's manifest permissions, and the device's own ANDROID_ID. */
    public void grantManifestPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "8d3f5a20c4e1b799");
    }

    /** A GPS fix of the device. */
    public void simulateLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public ZedoAdServingService service() {
        return service;
    }

    /** Hands each started intent to the service, creating it on the first one. */
    public void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(ZedoAdServingService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the main looper and delivers intents until the condition holds; false on timeout. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            deliverServiceIntents();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Lets the given time pass on the main looper, as the clock of the device would. */
    public void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        deliverServiceIntents();
    }

    public void stop() {
        if (service != null) {
            service.onDestroy();
        }
    }
}
