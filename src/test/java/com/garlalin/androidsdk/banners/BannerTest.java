/*
 * Exercises ZedoStaticBanner and ZedoCustomBanner with StubAdServer's ads inside a focused
 * activity. The tests rely on the order of ads per alias. For home: an image, a GIF in a WebView,
 * then an MRAID ad. For footer: an image 320 wide, then a 300x250 one. nextView pairs a wait for a
 * new child with awaitService, so that ad's impression and cache work has ended before any assert.
 * shown() counts ad_index rows marked shown. The refresh tests advance the main looper clock by
 * the 30-second interval to trigger each refresh.
 */
package com.garlalin.androidsdk.banners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.garlalin.androidsdk.SdkHarness;
import com.garlalin.androidsdk.mraid.MraidWebView;

import java.time.Duration;

import org.junit.Test;

public class BannerTest extends SdkHarness {

    private Activity activity;

    /**
     * Makes the banner the activity's content view, so it is attached to a window before
     * displayAd.
     */
    private <T extends ZedoStaticBanner> T inActivity(T banner) {
        activity.setContentView(banner);
        return banner;
    }

    /** Waits until the banner shows another view than before, and returns it. */
    private View nextView(ZedoStaticBanner banner, View before) {
        // Compares children by identity. A refresh that only updates the same view does not end
        // this wait, which then times out after 10 seconds.
        host.runUntil(() -> banner.getChildCount() > 0 && banner.getChildAt(0) != before, 10000);
        awaitService();
        return banner.getChildAt(0);
    }

    @Test
    public void staticBannerShowsImageGifAndMraidAdsAndOpensTheClickUrl() {
        useWifi();
        init("home", "c12d34s5");
        activity = focusedActivity();
        ZedoStaticBanner banner = inActivity(new ZedoStaticBanner(activity));
        boolean[] noAds = { false };
        // Expected to fire only for the unknown alias further down.
        banner.setZedoBannerListener(() -> noAds[0] = true);

        banner.displayAd("home");
        View image = nextView(banner, null);
        assertTrue(image instanceof ImageView);
        assertEquals(320, image.getLayoutParams().width);
        assertEquals(50, image.getLayoutParams().height);
        // The first impression the server recorded belongs to the image's creative, 1001.
        assertTrue(stub.impressions().get(0).startsWith("creative 1001 "));
        image.performClick();
        // Clicking the image is expected to start an ACTION_VIEW activity for the ad's click URL.
        Intent click = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals("https://example.com/shoes", click.getDataString());

        // Asking for the same alias again yields its next cached ad: a GIF in a WebView, then an
        // MraidWebView.
        banner.displayAd("home");
        View gif = nextView(banner, image);
        assertTrue(gif instanceof WebView);
        banner.displayAd("home");
        assertTrue(nextView(banner, gif) instanceof MraidWebView);

        // init never received this alias, so the listener is called instead of a new view
        // appearing.
        banner.displayAd("unknown");
        host.runUntil(() -> noAds[0], 10000);
        assertTrue(noAds[0]);
        banner.hide();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void forcedLayoutDimensionsMatchTheParent() {
        init("home", "c12d34s5");
        activity = focusedActivity();
        ZedoStaticBanner banner = inActivity(new ZedoStaticBanner(activity));
        // With forced dimensions the ad view takes MATCH_PARENT width instead of the image's 320
        // px.
        banner.forceLayoutDimensions(true);
        banner.displayAd("home");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, nextView(banner, null).getLayoutParams().width);
    }

    @Test
    public void customBannerRefreshesAndPausesWhileAnMraidAdIsOpen() {
        ZedoCustomBanner banner = refreshingBanner();
        assertEquals(1, shown());

        // While the MRAID ad is expanded, a full interval passes and no new ad is shown.
        banner.mraidAdExpanded();
        host.pass(Duration.ofSeconds(30));
        awaitService();
        assertEquals("no refresh while expanded", 1, shown());

        banner.mraidAdClosed();
        // After mraidAdClosed the next ad appears without advancing the clock, and the refresh
        // handler runs again.
        host.runUntil(() -> shown() == 2 && banner.isHandlerRunning, 10000);
        assertEquals(2, shown());

        // One more interval shows the refresh timer restarted after the close.
        host.pass(Duration.ofSeconds(30));
        host.runUntil(() -> shown() == 3, 10000);
        assertEquals(3, shown());
    }

    @Test
    public void customBannerWithoutAutoRefreshShowsTheNextAliasAsked() {
        init("home", "c12d34s5", "footer", "c56d78");
        activity = focusedActivity();
        ZedoCustomBanner banner = inActivity(new ZedoCustomBanner(activity));
        banner.displayAd("home");
        nextView(banner, null);

        // Without an interval the banner changes only on displayAd. The two awaitService rounds
        // give any extra work time to run before checking that exactly one footer ad and two ads
        // in total were shown.
        banner.displayAd("footer");
        String footerShown = "SELECT * FROM ad_index WHERE alias='footer' AND is_shown=1";
        host.runUntil(() -> count(footerShown) == 1, 10000);
        awaitService();
        awaitService();
        assertEquals(1, count(footerShown));
        assertEquals("the ad stays until the next displayAd", 2, shown());
    }

    /** An auto-refresh banner showing the first of the footer alias's two image ads */
    private ZedoCustomBanner refreshingBanner() {
        init("footer", "c56d78");
        activity = focusedActivity();
        ZedoCustomBanner banner = inActivity(new ZedoCustomBanner(activity));
        banner.setAutoRefreshIntervalInSeconds(30);
        banner.displayAd("footer");
        nextView(banner, null);
        return banner;
    }

    private int shown() {
        return count("SELECT * FROM ad_index WHERE is_shown=1");
    }

    @Test
    public void reusedImageViewTakesTheNextAdsSize() {
        ZedoCustomBanner banner = refreshingBanner();
        View image = banner.getChildAt(0);
        // The same ImageView stays across the refresh. Only its layout params change, to the
        // second footer ad's 300x250.
        assertEquals(320, image.getLayoutParams().width);

        host.pass(Duration.ofSeconds(30));
        host.runUntil(() -> image.getLayoutParams().width == 300, 10000);
        assertEquals(300, image.getLayoutParams().width);
        assertEquals(250, image.getLayoutParams().height);
    }

    @Test
    public void screenOffStopsTheRefreshAndScreenOnResumesIt() {
        ZedoCustomBanner banner = refreshingBanner();
        View image = banner.getChildAt(0);

        // The screen-off broadcast stops the handler. A full interval then passes and the image
        // keeps its 320 width.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.pass(Duration.ofSeconds(30));
        awaitService();
        assertFalse(banner.isHandlerRunning);
        assertEquals(320, image.getLayoutParams().width);
        // Screen-on alone, without advancing the clock, brings the next ad.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.runUntil(() -> image.getLayoutParams().width == 300, 10000);
        assertEquals(300, image.getLayoutParams().width);
    }
}
