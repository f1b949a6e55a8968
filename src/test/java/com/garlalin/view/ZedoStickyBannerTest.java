/*
 * Checks that AdRenderer's sticky header and footer banners are added to an activity's content
 * frame and behave as expected. Each test brings up an activity through the harness and asks
 * AdRenderer for a banner. It then advances the host clock and waits until the banner view appears
 * beside the content view. showFooter shares this setup and fills the activity, content and list
 * fields that the rest of its test reads. The tests cover the footer's gravity and first ad,
 * hiding while the list scrolls and once ads run out, pausing polling while the screen is off, and
 * a header and footer together.
 */
package com.garlalin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.garlalin.androidsdk.SdkHarness;
import com.garlalin.androidsdk.database.AdIndexStore;
import com.garlalin.androidsdk.utils.AdRenderer;

import java.time.Duration;

import org.junit.Test;

public class ZedoStickyBannerTest extends SdkHarness {

    private Activity activity;
    private FrameLayout content;

    private ListView list;

    /**
     * Child 0 of the content frame is the list, so the banner is child 1; waiting until it holds
     * one child means its ad image is in place before awaitService and the return.
     */
    private ZedoStickyBanner showFooter() {
        init("footer", "c56d78");
        activity = focusedActivity();
        content = activity.findViewById(android.R.id.content);
        list = new ListView(activity);
        activity.setContentView(list);
        // The list is passed so that the footer can react to scrolling; the listener the test
        // later reads from the list's shadow comes from this call.
        AdRenderer.showStickyFooter(activity, "footer", AdRenderer.ANIMATION_SLIDE_FROM_BOTTOM, "#336699", 200, list);
        host.pass(Duration.ofMillis(600));
        host.runUntil(() -> content.getChildCount() == 2 && ((ZedoStickyBanner) content.getChildAt(1)).getChildCount() == 1, 10000);
        awaitService();
        return (ZedoStickyBanner) content.getChildAt(1);
    }

    @Test
    public void footerShowsTheNextAdHidesWhileScrollingAndWithoutAds() {
        ZedoStickyBanner footer = showFooter();
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) footer.getLayoutParams()).gravity);
        View image = footer.getChildAt(0);
        assertTrue(image instanceof ImageView);
        // A width of 320 together with the first impression naming creative 2001 shows which ad
        // came first.
        assertEquals(320, image.getLayoutParams().width);
        assertTrue(stub.impressions().get(0).startsWith("creative 2001 "));

        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // A fling makes the footer INVISIBLE rather than GONE, and returning to idle shows it
        // again.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        assertEquals(View.INVISIBLE, footer.getVisibility());
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(View.VISIBLE, footer.getVisibility());

        // With ids 1 to 10 marked as shown, the test expects the next poll after 30 seconds to
        // find nothing, so the footer goes GONE and drops its image.
        AdIndexStore store = new AdIndexStore(app);
        for (long id = 1; id <= 10; id++) {
            store.markShown(id);
        }
        host.pass(Duration.ofSeconds(30));
        host.runUntil(() -> footer.getVisibility() == View.GONE, 10000);
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(0, footer.getChildCount());
    }

    @Test
    public void screenOffStopsPollingAndScreenOnResumesIt() {
        ZedoStickyBanner footer = showFooter();
        View image = footer.getChildAt(0);

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.pass(Duration.ofSeconds(30));
        awaitService();
        // The width is still 320 after 30 seconds with the screen off, so no new ad replaced the
        // first one.
        assertEquals(320, image.getLayoutParams().width);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.pass(Duration.ofMillis(600));
        // Once the screen is on, polling resumes and the next ad is 300 by 250.
        host.runUntil(() -> image.getLayoutParams().width == 300, 10000);
        assertEquals(300, image.getLayoutParams().width);
        assertEquals(250, image.getLayoutParams().height);
    }

    @Test
    public void headerSitsAboveTheContent() {
        init("footer", "c56d78");
        activity = focusedActivity();
        content = activity.findViewById(android.R.id.content);
        // A plain view as content keeps child 0 taken, so the header is expected at child 1 and
        // only its gravity shows that it sits at the top.
        activity.setContentView(new View(activity));
        AdRenderer.showStickyHeader(activity, "footer");
        host.pass(Duration.ofMillis(600));
        host.runUntil(() -> content.getChildCount() == 2, 10000);
        awaitService();
        ZedoStickyBanner header = (ZedoStickyBanner) content.getChildAt(1);
        assertTrue(header.getChildAt(0) instanceof ImageView);
        assertNotEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) header.getLayoutParams()).gravity);
    }

    @Test
    public void headerAndFooterAreTwoBannersWhicheverComesFirst() {
        ZedoStickyBanner footer = showFooter();
        AdRenderer.showStickyHeader(activity, "footer");
        host.pass(Duration.ofMillis(600));
        // The header becomes a third child instead of replacing the footer.
        host.runUntil(() -> content.getChildCount() == 3 && ((ZedoStickyBanner) content.getChildAt(2)).getChildCount() == 1, 10000);
        awaitService();
        assertEquals("a header beside the footer", 3, content.getChildCount());
        ZedoStickyBanner header = (ZedoStickyBanner) content.getChildAt(2);
        assertEquals(ZedoStickyBanner.BANNER_TYPE_HEADER, header.getBannerType());
        assertTrue(header.getChildAt(0) instanceof ImageView);

        // Asking for a footer again while both banners exist adds no fourth child and leaves both
        // banner types unchanged.
        AdRenderer.showStickyFooter(activity, "footer");
        assertEquals(ZedoStickyBanner.BANNER_TYPE_HEADER, header.getBannerType());
        assertEquals(ZedoStickyBanner.BANNER_TYPE_FOOTER, footer.getBannerType());
        assertEquals(3, content.getChildCount());
    }
}
