package com.garlalin.androidsdk.banners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import com.garlalin.androidsdk.mraid.MraidListener;
import com.garlalin.androidsdk.mraid.MraidWebView;
import com.garlalin.androidsdk.utils.DefaultManager;

/**
 * Banner that reloads itself on the main thread at a set interval, but only while its activity has
 * window focus, the screen is on and no MRAID ad is expanded or resized.
 */
public class ZedoCustomBanner extends ZedoStaticBanner implements MraidListener {
    Handler mHandler;
    boolean isHandlerRunning = false;
    private boolean firstTimeRendering = false;
    volatile boolean mraidAdExpanded;
    volatile boolean mraidAdResized;
    private long mAutoRefreshMillis = -1;
    private int mAutoRefreshInterValInSec = -1;
    private static final long FIRST_AD_POLLING_INTERVAL_IN_MILLIS = 2000;

    public ZedoCustomBanner(Context context) {
        super(context);
    }

    public ZedoCustomBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoRefreshIntervalInSeconds(int intervalInSec) {
        mAutoRefreshInterValInSec = intervalInSec;
        // Any value other than -1 turns on rescheduling in onAdAvailable. For example, 30 seconds
        // gives 30000 ms.
        mAutoRefreshMillis = intervalInSec * DefaultManager.ONE_SEC_IN_MILLIS;
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // ZedoStaticBanner's constructor calls this before this class's field initializers run.
        // mHandler has no initializer, so the handler created here survives construction.
        if (mHandler == null) {
            // Bound to the main looper, so loads and view changes run on the UI thread whichever
            // thread triggered them.
            mHandler = new Handler(Looper.getMainLooper()) {
                private ZedoCustomBanner banner = ZedoCustomBanner.this;

                @Override
                public final void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    banner.isHandlerRunning = true;

                    //if in the meanwhile interstitial ad is invoked from some other banner, no need to do banner polling
                    if (DefaultManager.currentInterstitialMode != DefaultManager.INTERSTITIAL_MODE_NONE) {
                        // While any interstitial mode other than -1 is active, the loop keeps
                        // itself alive by checking again in 5 seconds.
                        Message laterMsg = Message.obtain();
                        laterMsg.what = 0;
                        sendMessageDelayed(laterMsg, 5000);
                        return;
                    }

                    //if either of mraid ads present on screen just skip
                    if (!banner.mraidAdExpanded && !banner.mraidAdResized) {
                        // With no focus or the screen off, the loop stops and clears
                        // isHandlerRunning, so a later onSdkReady or mraidAdClosed can start
                        // loading again.
                        if (banner.mActivity.hasWindowFocus() && banner.isScreenOn()) {
                            banner.loadAdFromDb();
                        } else {
                            banner.mHandler.removeCallbacksAndMessages(null);
                            removeCallbacks(null);
                            banner.isHandlerRunning = false;
                        }
                    } else {
                        // An expanded or resized MRAID ad pauses the loop; mraidAdClosed resumes
                        // loading.
                        banner.mHandler.removeCallbacksAndMessages(null);
                        removeCallbacks(null);
                        banner.isHandlerRunning = false;
                    }
                }
            };
        }
    }

    @Override
    void onAdAvailable() {
        super.onAdAvailable();

        //banner rendered
        firstTimeRendering = false;

        // Marks the loop as running, so displayAd and onSdkReady do not start a second load
        // alongside it.
        isHandlerRunning = true;

        // Clears any pending tick first, so at most one refresh is queued.
        mHandler.removeCallbacksAndMessages(null);
        if (mAutoRefreshInterValInSec != -1) {
            prepareToShowNextAd();
        }
    }

    private void prepareToShowNextAd() {

        isHandlerRunning = true;

        final Message msg = Message.obtain();
        msg.what = 0;
        mHandler.sendMessageDelayed(msg, getNextAdPollingInterval());
    }

    /**
     * Calculates the next interval on which current banner instance can attempt to load other available ads
     */
    private long getNextAdPollingInterval() {

        //Banners display at earlier interval for the first time just after it's created
        if (firstTimeRendering) {
            return FIRST_AD_POLLING_INTERVAL_IN_MILLIS;
        }

        //if banner is set to auto refresh it's instance with a time less than default interval, return default interval
        if (mAutoRefreshInterValInSec < DefaultManager.AD_AUTO_REFRESH_INTERVAL_SECONDS) {
            // Intervals below the DefaultManager minimum, including -1, are raised to the default
            // interval.
            return DefaultManager.AD_AUTO_REFRESH_INTERVAL_IN_MILLIS;
        }

        return mAutoRefreshMillis;
    }

    @Override
    void onScreenOff() {

        //stop auto refresh while screen off
        mHandler.removeCallbacksAndMessages(null);
        isHandlerRunning = false;
    }

    @Override
    void onScreenOn() {
        super.onScreenOn();
        onSdkReady();
    }

    @Override
    void onSdkReady() {

        if (mZedoAlias == null) {
            Log.e("AbstractBanner", "Zedo Alias found NULL! Can't render ads!");
            return;
        }

        // A scheduled loop will load the next ad itself, so only start a load when none is
        // running.
        if (!isHandlerRunning) {
            loadAdFromDb();
        }
    }

    @Override
    void onError(int errorCode) {
        super.onError(errorCode);

        // Stops the loop, so a later ad-ready broadcast or displayAd can load again.
        isHandlerRunning = false;

        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected MraidWebView getMraidBanner(String content) {
        MraidWebView mraidBannerView = super.getMraidBanner(content);
        // Registers for the expand, resize and close callbacks that pause and resume refreshing.
        mraidBannerView.setListener(this);
        return mraidBannerView;
    }

    @Override
    public void displayAd(String zedoAlias) {
        // While the loop runs, the call is skipped and mZedoAlias keeps its old value. Without
        // auto refresh no loop runs, so the call always loads.
        if (!isHandlerRunning || mAutoRefreshInterValInSec == -1) {
            super.displayAd(zedoAlias);
        }
    }

    @Override
    public void mraidAdExpanded() {
        mraidAdExpanded = true;
    }

    @Override
    public void mraidAdResized() {
        mraidAdResized = true;
    }

    @Override
    public void mraidAdClosed() {
        // Both flags are cleared, so the next handler tick or the load below can go ahead.
        mraidAdResized = false;
        mraidAdExpanded = false;

        //load an ad if no other handler scheduled
        if (!isHandlerRunning) {
            loadAdFromDb();
        }
    }
}
