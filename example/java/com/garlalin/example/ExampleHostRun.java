/*
 * Runs ExampleHostActivity under Robolectric against a StubAdServer, with HostSystem doing the
 * system's part: granting permissions, handing the SDK's service intents to the service, and
 * pumping the main looper. The run waits for the banner and the sticky footer, then advances 30
 * seconds twice to see two refreshes. It opens and closes both interstitials, and waits until
 * every shown ad is tracked and the request count settles. Finally it prints the requests, cached
 * database rows, downloaded media files and recorded impressions. It asserts nothing, so the
 * printed output is its result. The finally block stops the service and the server even when a
 * step throws.
 */
package com.garlalin.example;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garlalin.androidsdk.database2.DatabaseHelper;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import adserver.StubAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README example: Android's part for ExampleHostActivity, run against the stand-in ad server;
 * it prints what happened. Run: mvn -B -q test -Dtest=ExampleHostRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        StubAdServer stub = new StubAdServer(0, 600);
        HostSystem host = new HostSystem();
        host.grantManifestPermissions();
        // Set before buildActivity, because onCreate copies it into DefaultManager.
        ExampleHostActivity.adServer = stub.domain();
        try {
            // setup drives the activity through onCreate and resume, so init and the first
            // displayAd have already run when it returns.
            ActivityController<ExampleHostActivity> controller = Robolectric.buildActivity(ExampleHostActivity.class).setup();
            controller.windowFocusChanged(true);
            ExampleHostActivity activity = controller.get();
            FrameLayout content = activity.findViewById(android.R.id.content);
            // init only queued its intents on the shadow application; they reach
            // ZedoAdServingService when delivered here.
            host.deliverServiceIntents();
            host.simulateLocation(48.8566, 2.3522);

            // Child 0 of the content frame is the activity's LinearLayout, so a visible second
            // child is taken as the sticky footer. The wait also needs a banner child, and gives
            // up after 20 seconds.
            host.runUntil(() -> activity.banner.getChildCount() > 0 && content.getChildCount() > 1
                    && content.getChildAt(1).getVisibility() == View.VISIBLE, 20000);
            show("banner", activity.banner);
            show("sticky footer", content.getChildAt(1));

            // Each pass moves the main looper clock by the 30-second interval. The banner's first
            // child being replaced by a different object shows that a refresh happened.
            for (int refresh = 1; refresh <= 2; refresh++) {
                View before = activity.banner.getChildAt(0);
                host.pass(Duration.ofSeconds(30));
                host.runUntil(() -> activity.banner.getChildAt(0) != before, 10000);
                show("banner after refresh " + refresh, activity.banner);
            }

            userOpens("pop-up interstitial", activity.offerButton, host);
            // Between the two interstitials, waits for a not-yet-shown home_banner row to be
            // cached, so the full-screen one has an ad to display.
            host.runUntil(() -> count("SELECT * FROM ad_index WHERE alias='home_banner' AND is_shown=0") > 0, 10000);
            userOpens("full-screen interstitial", activity.fullScreenButton, host);

            // First every shown row must be tracked. Then the request count must stay unchanged
            // for 1.5 seconds, with 15 seconds at most.
            host.runUntil(() -> count("SELECT * FROM ad_index WHERE is_shown=1 AND is_tracked=0") == 0, 10000);
            // the fetches that the last impressions started end before the service stops
            long[] lastChange = { System.currentTimeMillis(), stub.adRequests().size() };
            host.runUntil(() -> {
                if (lastChange[1] != stub.adRequests().size()) {
                    lastChange[0] = System.currentTimeMillis();
                    lastChange[1] = stub.adRequests().size();
                }
                return System.currentTimeMillis() - lastChange[0] > 1500;
            }, 15000);

            System.out.println("== ad requests the stand-in received");
            for (Map<String, String> request : stub.adRequests()) {
                System.out.println("  " + request);
            }
            System.out.println("== cached rows");
            print("SELECT _id, ad_id, ad_type, alias, is_shown, is_tracked FROM ad_index");
            print("SELECT ad_id, is_downloaded, downloaded_path, width, height FROM ad_display");
            System.out.println("== media files downloaded");
            for (File file : new File(DefaultManager.MEDIA_STORAGE_PATH).listFiles((dir, name) -> name.contains("_"))) {
                System.out.println("  " + file.getName() + " " + file.length() + " bytes");
            }
            System.out.println("== impressions the stand-in recorded");
            for (String impression : stub.impressions()) {
                System.out.println("  " + impression);
            }
        } finally {
            // Runs whether or not the body threw, so the service and the server are stopped in
            // both cases.
            host.stop();
            stub.stop();
        }
    }

    /**
     * Clicks the button and waits up to 30 seconds for a different dialog that is showing. earlier
     * is captured first, so a dialog left from a previous call does not end the wait. Then 2
     * seconds pass on the looper, the ad view is printed, the view with id 1 is clicked as the
     * close control, and the dialog's showing state is reported.
     */
    private static void userOpens(String what, View button, HostSystem host) {
        Dialog earlier = ShadowDialog.getLatestDialog();
        button.performClick();
        host.runUntil(() -> ShadowDialog.getLatestDialog() != earlier && ShadowDialog.getLatestDialog().isShowing(), 30000);
        host.pass(Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup container = dialog.findViewById(android.R.id.content);
        // The ad sits as the first child of the content's first child. show may go one level
        // deeper still.
        show(what, ((ViewGroup) container.getChildAt(0)).getChildAt(0));
        dialog.getWindow().getDecorView().findViewById(1).performClick();
        System.out.println("  closed by the user, still showing: " + dialog.isShowing());
    }

    /**
     * Prints the class and layout size of the shown view. For a ViewGroup other than a WebView it
     * prints the first child instead, e.g. the ImageView inside a banner. A WebView is a ViewGroup
     * but is itself the ad. A printed width of -1 or -2 means MATCH_PARENT or WRAP_CONTENT.
     */
    private static void show(String what, View view) {
        View shown = view instanceof ViewGroup && !(view instanceof android.webkit.WebView)
                ? ((ViewGroup) view).getChildAt(0) : view;
        ViewGroup.LayoutParams lp = shown.getLayoutParams();
        System.out.println("== " + what + ": " + shown.getClass().getName() + " " + lp.width + "x" + lp.height + " px");
    }

    /**
     * Row count of the query, read through the SDK's own DatabaseHelper singleton.
     * try-with-resources closes the cursor.
     */
    private static int count(String sql) {
        try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    /**
     * Prints the column names, then each row joined with " | ". getString turns every value into
     * text.
     */
    private static void print(String sql) {
        try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            System.out.println("  " + String.join(" | ", c.getColumnNames()));
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder("  ");
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : " | ").append(c.getString(i));
                }
                System.out.println(row);
            }
        }
    }
}
