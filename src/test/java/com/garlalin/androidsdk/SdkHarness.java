/*
 * Base class for the SDK's Robolectric tests. Before each test it resets the SDK's static
 * singletons and flags by reflection, and points media storage and the ad server domain at this
 * test's files dir and a new StubAdServer. It also grants permissions through HostSystem and
 * counts AD_READY broadcasts in adReadyCount. After each test it waits for the service to go idle
 * before stopping it and the server. Subclasses call init to start the SDK and wait for its first
 * fetch, awaitService after any step that starts service work, and count to check the ad_index and
 * ad_display tables.
 */
package com.garlalin.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garlalin.androidsdk.database2.DatabaseHelper;
import com.garlalin.androidsdk.service.ZedoAdServingService;
import com.garlalin.androidsdk.utils.DefaultManager;
import com.garlalin.androidsdk.utils.Preferences;
import com.garlalin.example.HostSystem;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import adserver.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Common set-up: the host's part (HostSystem) and the stand-in ad server, with the SDK's static
 * state cleared between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHarness {

    protected Application app;
    protected HostSystem host;
    protected StubAdServer stub;
    /**
     * Incremented once per AD_READY local broadcast by the receiver registered in setUpSdk. Reset
     * only because a new test instance starts at 0.
     */
    protected int adReadyCount;

    @Before
    public void setUpSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // DatabaseHelper keeps a static instance that would carry the previous test's application
        // and open database. Closing and clearing it makes getInstance open a database for this
        // test's app.
        Field helper = DatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((DatabaseHelper) helper.get(null)).close();
        }
        helper.set(null, null);
        // Cleared so static values from an earlier test in Preferences and ZedoAdServingService do
        // not carry over.
        setStatic(Preferences.class, "preferences", null);
        setStatic(ZedoAdServingService.class, "emptyResponse", false);
        DefaultManager.currentInterstitialMode = -1;
        DefaultManager.MEDIA_STORAGE_PATH = app.getFilesDir().getAbsolutePath();
        host = new HostSystem();
        host.grantManifestPermissions();
        stub = new StubAdServer(0, 600);
        DefaultManager.AD_SERVER_API_DOMAIN = stub.domain();
        // Registered on this test's application, so only broadcasts sent during this test are
        // counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                adReadyCount++;
            }
        }, new IntentFilter(DefaultManager.ACTION_ZEDO_ANDROID_SDK_AD_READY));
    }

    @After
    public void tearDownSdk() throws Exception {
        // Waiting first lets background fetches and downloads end before onDestroy runs and before
        // the server goes away.
        awaitService();
        host.stop();
        stub.stop();
    }

    /** init with alias/CDS pairs, then the first fetch to its end */
    protected void init(String... aliasesAndCds) {
        Map<String, String> aliases = new LinkedHashMap<>();
        // Arguments come in pairs of alias then id, e.g. init("home","c12d34s5","footer","c56d78")
        // maps two aliases. LinkedHashMap keeps the order given. An odd count throws
        // ArrayIndexOutOfBoundsException on the last alias.
        for (int i = 0; i < aliasesAndCds.length; i += 2) {
            aliases.put(aliasesAndCds[i], aliasesAndCds[i + 1]);
        }
        ZedoAndroidSdk.init(app, "1234", aliases);
        // Hands init's queued intents to the service, so the wait below covers the fetch they
        // start.
        host.deliverServiceIntents();
        awaitService();
    }

    /** Runs the main looper until the service's fetch, downloads and tracking are over. */
    protected void awaitService() {
        // Done when no service exists yet, or when its fetch executor is absent or terminated and
        // the download pool has no running or queued job. Gives up after 20 seconds.
        host.runUntil(() -> {
            ZedoAdServingService service = host.service();
            if (service == null) {
                return true;
            }
            // Read from private fields of ZedoAdServingService by name. If either field is
            // renamed, this wait fails with field's AssertionError.
            ExecutorService fetch = (ExecutorService) field(service, "singleThreadExecutor");
            ThreadPoolExecutor jobs = (ThreadPoolExecutor) field(service, "downloadExecutor");
            return (fetch == null || fetch.isTerminated()) && jobs.getActiveCount() == 0 && jobs.getQueue().isEmpty();
        }, 20000);
        // One last idle runs whatever the finished jobs posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void useWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected Activity focusedActivity() {
        // A plain Activity taken through setup and given window focus, for tests to attach banners
        // to.
        return Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
    }

    protected int count(String sql, String... args) {
        try (Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    /**
     * Finds only fields declared by the object's own class, not inherited ones. A missing field
     * fails the test with an AssertionError.
     */
    protected static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
