/*
 * Checks full-screen and pop-up interstitials: the kinds of ads shown, the closing paths, the
 * interstitial mode flag and the impression. `AdRenderer` opens an `InterstitialDialog`, and
 * `shown` waits for its ad view. The tests then click or follow links and check that the mode
 * returns to none and that the target URL starts an activity.
 */
package com.garlalin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garlalin.androidsdk.SdkHarness;
import com.garlalin.androidsdk.banners.ZedoCustomBanner;
import com.garlalin.androidsdk.database.AdIndexStore;
import com.garlalin.androidsdk.mraid.MraidBridge;
import com.garlalin.androidsdk.mraid.MraidWebView;
import com.garlalin.androidsdk.utils.AdRenderer;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InterstitialDialogTest extends SdkHarness {

    /**
     * Waits up to 10000 for the latest dialog to be an interstitial with an ad view, then advances
     * 2 seconds and drains the service, which lets the impression go out.
     */
    private InterstitialDialog shown() {
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof InterstitialDialog
                && ((InterstitialDialog) ShadowDialog.getLatestDialog()).adView != null, 10000);
        host.pass(Duration.ofSeconds(2));
        awaitService();
        return (InterstitialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void fullScreenInterstitialShowsTheAdAndOpensItsClickUrl() {
        init("footer", "c56d78");
        Activity activity = focusedActivity();
        AdRenderer.showFullScreenInterstitial(activity, "footer");
        InterstitialDialog dialog = shown();

        assertTrue(dialog.isShowing());
        assertTrue(dialog.adView instanceof ImageView);
        assertEquals(DefaultManager.INTERSTITIAL_MODE_FULL_PAGE, DefaultManager.currentInterstitialMode);
        // The view with id 1 is the control the pop-up test clicks to close; here it must be
        // visible.
        assertEquals(View.VISIBLE, dialog.getWindow().getDecorView().findViewById(1).getVisibility());
        assertTrue(stub.impressions().get(0).startsWith("creative 2001 "));

        // Clicking the ad closes the dialog, resets the mode and opens the ad's click URL.
        dialog.adView.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(DefaultManager.INTERSTITIAL_MODE_NONE, DefaultManager.currentInterstitialMode);
        Intent click = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/books", click.getDataString());
    }

    @Test
    public void linkInAGifInterstitialClosesItOpensTheUrlAndBannersRefreshAgain() {
        init("home", "c12d34s5");
        // With row 1 shown, the "home" interstitial is the gif one, shown in a `WebView`.
        new AdIndexStore(app).markShown(1);
        Activity activity = focusedActivity();
        AdRenderer.showFullScreenInterstitial(activity, "home");
        InterstitialDialog dialog = shown();
        WebView gif = (WebView) dialog.adView;
        ZedoCustomBanner banner = new ZedoCustomBanner(activity);
        activity.setContentView(banner);
        // Banners refresh every 30 seconds once no interstitial blocks them.
        banner.setAutoRefreshIntervalInSeconds(30);
        banner.displayAd("home");
        host.runUntil(() -> banner.getChildAt(0) instanceof MraidWebView, 10000);

        // A returned true means the dialog handles the link itself: it closes and opens the URL.
        assertTrue(shadowOf(gif).getWebViewClient().shouldOverrideUrlLoading(gif, "https://example.com/travel"));
        assertFalse(dialog.isShowing());
        assertEquals(DefaultManager.INTERSTITIAL_MODE_NONE, DefaultManager.currentInterstitialMode);
        assertEquals("https://example.com/travel", shadowOf(activity).getNextStartedActivity().getDataString());
        // After the 30-second interval the banner swaps its html ad for an image one, showing that
        // refresh resumed.
        host.pass(Duration.ofSeconds(30));
        host.runUntil(() -> banner.getChildAt(0) instanceof ImageView, 10000);
        assertTrue(banner.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void mraidInterstitialExpandsWithACloseButton() {
        // With rows 1 and 2 shown, the interstitial gets the html ad in an `MraidWebView`.
        useWifi();
        init("home", "c12d34s5");
        AdIndexStore store = new AdIndexStore(app);
        store.markShown(1);
        store.markShown(2);
        AdRenderer.showFullScreenInterstitial(focusedActivity(), "home");
        MraidWebView web = (MraidWebView) shown().adView;
        // The page must finish before `expand`, since that readies the bridge.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
        ((MraidBridge) shadowOf(web).getJavascriptInterface("MASTMRAIDWebView")).expand();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ViewGroup container = (ViewGroup) web.getParent();
        ViewGroup closeButton = (ViewGroup) container.getChildAt(container.getChildCount() - 1);
        assertTrue(closeButton.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void popUpInterstitialIsSizedToTheAdAndCloses() {
        init("footer", "c56d78");
        Activity activity = focusedActivity();
        AdRenderer.showPopUpInterstitial(activity, "footer");
        InterstitialDialog dialog = shown();

        FrameLayout content = dialog.findViewById(android.R.id.content);
        // The pop-up container takes the ad's 320 by 50 size and sits at the top right.
        FrameLayout.LayoutParams container = (FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams();
        assertEquals(320, container.width);
        assertEquals(50, container.height);
        assertEquals(Gravity.TOP | Gravity.RIGHT, container.gravity);
        assertEquals(DefaultManager.INTERSTITIAL_MODE_POPUP, DefaultManager.currentInterstitialMode);

        // Clicking the control with id 1 closes the pop-up and resets the mode.
        dialog.getWindow().getDecorView().findViewById(1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(DefaultManager.INTERSTITIAL_MODE_NONE, DefaultManager.currentInterstitialMode);
    }
}
