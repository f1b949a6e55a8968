/*
 * Drives an inline MRAID ad from banner display through page load, expand, resize, open, video and
 * orientation requests. `loadInlineAd` builds the screen and delivers the ad. The tests then call
 * the bridge directly as the ad's script would and inspect the view tree, the activity and the
 * scripts the web view was asked to run. The scripts are read from the recording shadow, so every
 * assertion on them sees the exact calls in order.
 */
package com.garlalin.androidsdk.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garlalin.androidsdk.SdkHarness;
import com.garlalin.androidsdk.banners.ZedoCustomBanner;
import com.garlalin.androidsdk.database.AdIndexStore;
import com.garlalin.androidsdk.mraid.BridgeCallbacks.ViewState;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shadow keeps each `javascript:` URL so the scripts sent to the ad can be asserted on.
 */
@Config(shadows = ScriptRecordingWebView.class)
public class MraidWebViewTest extends SdkHarness {

    private Activity activity;
    private ZedoCustomBanner banner;
    private MraidWebView web;
    private MraidBridge bridge;

    /** An inline html ad in a banner below a 100 px header, its page loaded */
    private List<String> loadInlineAd() {
        // Wifi lets the fetch run. Marking index rows 1 and 2 as shown makes the next unshown ad
        // for "home" the html one, which is rendered in an `MraidWebView`.
        useWifi();
        init("home", "c12d34s5");
        AdIndexStore store = new AdIndexStore(app);
        store.markShown(1);
        store.markShown(2);
        activity = focusedActivity();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The 100 px header pushes the banner down, so the default position the ad receives has a
        // non-zero y.
        layout.addView(new View(activity), new LinearLayout.LayoutParams(320, 100));
        banner = new ZedoCustomBanner(activity);
        layout.addView(banner);
        activity.setContentView(layout);
        banner.displayAd("home");
        // Waits up to 10000 for the banner to add the web view as its first child before the
        // service is drained.
        host.runUntil(() -> banner.getChildAt(0) instanceof MraidWebView, 10000);
        awaitService();
        web = (MraidWebView) banner.getChildAt(0);
        // The bridge is the object registered under the name the ad script calls, so calling it
        // here stands in for the ad.
        bridge = (MraidBridge) shadowOf(web).getJavascriptInterface("MASTMRAIDWebView");
        assertEquals(ViewState.Loading, bridge.getState());
        // Page completion is what moves the bridge out of Loading and sends the setup scripts.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
        return ((ScriptRecordingWebView) Shadow.extract(web)).scripts;
    }

    /**
     * Returns the web view's y in screen pixels; the ad receives positions in dp, so callers
     * convert with `pxToDp`.
     */
    private int top() {
        int[] location = new int[2];
        web.getLocationOnScreen(location);
        return location[1];
    }

    @Test
    public void pageLoadTellsTheAdItsPlacementSizesAndReadiness() {
        List<String> scripts = loadInlineAd();

        assertEquals(ViewState.Default, bridge.getState());
        assertTrue(scripts.contains("mraid.setPlacementType('inline');"));
        assertTrue(scripts.contains("mraid.setSupports('inlineVideo',false);"));
        assertTrue(scripts.stream().anyMatch(s -> s.startsWith("mraid.setScreenSize({width:")));
        assertTrue(scripts.stream().anyMatch(s -> s.startsWith("mraid.setMaxSize({width:")));
        int top = MraidWebView.pxToDp(top());
        // The default position's y must equal the view's screen top in dp, here at least the 100
        // px header converted.
        assertTrue(scripts.stream().anyMatch(s -> s.startsWith("mraid.setDefaultPosition({x:0,y:" + top + ",")));
        assertTrue(scripts.contains("mraid.setViewable(true);"));
        assertTrue(scripts.contains("mraid.setState('default');"));
        // Readiness is fired only after all placement, size, viewability and state scripts.
        assertEquals("mraid.fireEvent('ready');", scripts.get(scripts.size() - 1));
    }

    @Test
    public void expandShowsTheAdFullScreenUntilTheUserCloses() {
        loadInlineAd();
        bridge.expand();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ViewState.Expanded, bridge.getState());
        ViewGroup container = (ViewGroup) web.getParent();
        // The close control is the last child added to the expanded container, wrapping an image.
        ViewGroup closeButton = (ViewGroup) container.getChildAt(container.getChildCount() - 1);
        assertTrue(closeButton.getChildAt(0) instanceof ImageView);

        closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Closing puts the web view back into the original banner and restores Default state.
        assertSame(banner, web.getParent());
        assertEquals(ViewState.Default, bridge.getState());
    }

    @Test
    public void resizeMovesTheAdFromWhereTheBannerIsOrReportsAnError() {
        List<String> scripts = loadInlineAd();
        int bannerTop = top();
        assertTrue(bannerTop >= 100);
        // A request for 200 by 100 dp, shifted 10 dp down from the banner's current position.
        bridge.setResizeProperties("{\"width\":200,\"height\":100,\"offsetX\":0,\"offsetY\":10}");
        bridge.resize();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ViewState.Resized, bridge.getState());
        RelativeLayout resized = (RelativeLayout) web.getParent();
        // The resize container is attached to the activity's content frame, not to the banner.
        assertSame(activity.findViewById(android.R.id.content), resized.getParent());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) web.getLayoutParams();
        assertEquals(200, lp.width);
        // The offset is added in dp to the banner's top and converted back, so a top of 100 dp
        // gives a margin of `dpToPx(110)`.
        assertEquals(MraidWebView.dpToPx(MraidWebView.pxToDp(bannerTop) + 10), lp.topMargin);
        // A rule value of 0 means centring is not set, so position comes only from the margins.
        assertEquals("placed by its margins", 0, lp.getRule(RelativeLayout.CENTER_IN_PARENT));

        bridge.setResizeProperties("{\"width\":10,\"height\":10}");
        // No idle is needed: the size error is reported synchronously as the latest script, naming
        // the action.
        bridge.resize();
        assertEquals("mraid.fireErrorEvent(\"Size must be at least the minimum close area size.\",\"resize\");",
                scripts.get(scripts.size() - 1));
    }

    @Test
    public void openPlayVideoAndOrientationReachTheActivity() {
        loadInlineAd();
        // Opening a URL starts an activity whose data is that URL.
        bridge.open("https://example.com/cars");
        assertEquals("https://example.com/cars", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge.playVideo("https://example.com/cars.mp4");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://example.com/cars.mp4", video.getDataString());

        // With changes disallowed, the forced direction is applied to the activity; a later call
        // that allows changes still applies its forced portrait.
        bridge.setOrientationProperties("{\"allowOrientationChange\":false,\"forceOrientation\":\"landscape\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        bridge.setOrientationProperties("{\"allowOrientationChange\":true,\"forceOrientation\":\"portrait\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
