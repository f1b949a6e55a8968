package com.garlalin.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlalin.androidsdk.database.AdDisplayStore;
import com.garlalin.androidsdk.database.AdIndexStore;
import com.garlalin.androidsdk.database.AdTriggerDao;
import com.garlalin.androidsdk.model.AdMetadata;
import com.garlalin.androidsdk.model.AdRecord;
import com.garlalin.androidsdk.model.AdTrigger;
import com.garlalin.androidsdk.mraid.MraidListener;
import com.garlalin.androidsdk.mraid.MraidWebView;
import com.garlalin.androidsdk.service.ZedoAdServingService;
import com.garlalin.androidsdk.utils.AdRenderer;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/*
 * Sticky header AdView
 * 
 * 1. At runtime create the AdView and add it at the top or the bottom of the activity's content.
 * 2. Attach view to a ListView or GridView
 * 3. It displays the banners, rich media banner
 * 4. Automatically changes the size of the ad as well on OrientationChanged.
 */
public final class ZedoStickyBanner extends LinearLayout implements View.OnClickListener, MraidListener {

    static String TAG = ZedoStickyBanner.class.getSimpleName();

    /**
     * Banner type if AdView is shown at the top of the activity's content
     */
    public static final int BANNER_TYPE_HEADER = 0;

    /**
     * Banner type if AdView is shown at the bottom of the activity's content
     */
    public static final int BANNER_TYPE_FOOTER = 1;
    private int mBannerType = BANNER_TYPE_HEADER;

    public static final int ID_IMAGE_BANNER = 1;
    public static final int ID_HTML_BANNER = 2;
    public static final int ID_GIF_BANNER = 3;
    /**
     * Polling delay used until the first ad has been rendered after attach(); after that
     * mAutoRefreshMillis applies.
     */
    private static final long FIRST_AD_POLLING_INTERVAL_IN_MILLIS = 2000L;

    Activity mActivity; // owning (containing) activity
    public FrameLayout mRootView; // root view of activity which becomes container of banner view
    Handler mHandler; // We pool the database for the next available AD after every X seconds
    boolean isHandlerRunning = false;
    boolean isScreenOn = true;
    View mStickyView;
    /**
     * Volatile because the render task writes these sizes off the main thread and the UI thread
     * reads them.
     */
    private volatile int mBannerHeight = 0;
    private volatile int mBannerWidth = 0;
    private int mAnimationType = DefaultManager.DEFAULT_BANNER_ANIMATION;
    private String mAlias; // alias of the view, is supplied as argument of attach() method
    private String mClickUrl;
    RenderAdAsyncTask mRenderAdAsyncTask;
    Animation mCustomAnimation;
    /**
     * Set by attach() and cleared only after an ad has been marked shown, so it selects the short
     * first polling delay.
     */
    private volatile boolean firstTimeRendering = false;
    volatile boolean mraidAdExpanded; // set true if MRAID call Ad Expanded
    volatile boolean mraidAdResized; // set true if MRAID call Ad mraidAdResized
    private WakeUpReceiver wakeUpReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;

    private int mAutoRefreshIntervalInSeconds;
    private long mAutoRefreshMillis = DefaultManager.AD_AUTO_REFRESH_INTERVAL_IN_MILLIS;
    private volatile int mMaxWidth;

    public ZedoStickyBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZedoStickyBanner(Context context) {
        super(context);
        init();
    }

    /**
     * Installs its own scroll listener on the list, in place of any listener set earlier. The
     * banner hides and stops polling during touch scroll or fling, and reappears and resumes once
     * the list is idle.
     */
    public final void setAdhesive(AbsListView hostListView) {
        if (hostListView != null) {
            hostListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public final void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                            || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        setVisibility(INVISIBLE); // hide while scrolling
                        pauseHandler(); // no rendering of AD until no scrolling
                    } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        setVisibility(VISIBLE); // view should appear now
                        resumeHandler(); // resume the rendering
                    }
                }

                @Override
                public final void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
                }
            });
        }
    }

    /**
     * Runs once per instance, guarded by mHandler being null. The view's context must be an
     * Activity or the cast throws ClassCastException. The banner later adds itself to that
     * activity's android.R.id.content FrameLayout.
     */
    private void init() {

        if (mHandler == null) {
            mMaxWidth = AdDisplayStore.getScreenWidth(getContext());
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext().getApplicationContext());
            wakeUpReceiver = new WakeUpReceiver();
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            mActivity = (Activity) getContext();
            mRootView = (FrameLayout) ((ViewGroup) mActivity.getWindow().getDecorView()).findViewById(android.R.id.content);
            mHandler = new Handler(Looper.getMainLooper()) {

                @Override
                public final void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Marked running on every tick, so resumeHandler() will not start a second
                    // loop while this one is alive.
                    isHandlerRunning = true;

                    // do not show banner while interstitial is being showed
                    if (DefaultManager.currentInterstitialMode != DefaultManager.INTERSTITIAL_MODE_NONE) {
                        // check after five seconds
                        Message handlerMsg = Message.obtain();
                        handlerMsg.what = 0;
                        sendMessageDelayed(handlerMsg, 5000L);
                        return;
                    }

                    // Polling stops while an MRAID ad is expanded or resized. mraidAdClosed()
                    // restarts it.
                    if (mraidAdExpanded || mraidAdResized) {
                        mHandler.removeCallbacksAndMessages(null);
                        removeCallbacks(null);
                        isHandlerRunning = false;
                    } else {

                        /** Render Ad only if Primary Activity has focus and Screen is ON */
                        if (mActivity.hasWindowFocus() && isScreenOn) {
                            mRenderAdAsyncTask = new RenderAdAsyncTask(ZedoStickyBanner.this);
                            mRenderAdAsyncTask.execute((Void) null);
                        } else {
                            mHandler.removeCallbacksAndMessages(null);
                            removeCallbacks(null);
                            isHandlerRunning = false;
                        }
                    }
                }
            };
        }
    }

    /**
     * A string that Color.parseColor rejects leaves the background transparent and is only logged.
     */
    public final void setBackgroundColor(String colorString) {
        int color = Color.TRANSPARENT;
        try {
            color = Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Illegal color supplied. Using default banner color.");
        }

        setBackgroundColor(color);
    }

    /**
     * Overload taking 0-255 that fades only the background drawable, not the whole view as
     * View.setAlpha(float) does. A transparent background is created first so there is a drawable
     * to change.
     */
    public final void setAlpha(int alpha) {
        if (null == getBackground()) {
            setBackgroundColor(Color.TRANSPARENT);
        }
        getBackground().setAlpha(alpha);
    }

    @Override
    protected final void onAttachedToWindow() {

        super.onAttachedToWindow();

        // The same receiver listens to the local adready broadcast and the system screen on/off
        // broadcasts. Both registrations must stay paired with the two unregister calls in
        // onDetachedFromWindow().
        IntentFilter wakeUpFilter = new IntentFilter(DefaultManager.ACTION_ZEDO_ANDROID_SDK_AD_READY);
        mLocalBroadcastManager.registerReceiver(wakeUpReceiver, wakeUpFilter);

        /** Registering the BroadcastReceiver to get Screen On and Off events for Activity */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        getContext().registerReceiver(wakeUpReceiver, intentFilter);
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mLocalBroadcastManager.unregisterReceiver(wakeUpReceiver);
        getContext().unregisterReceiver(wakeUpReceiver);
        // Detaching stops polling and cancels a render in progress.
        pauseHandler();
    }

    public final int getAutoRefreshSeconds() {
        return mAutoRefreshIntervalInSeconds;
    }

    /**
     * Seconds become milliseconds in int arithmetic, e.g. 30 gives 30000. Values above 2147483
     * overflow. Zero makes each poll follow the previous one with no delay.
     */
    public final void setAutoRefreshSeconds(int autoRefreshSeconds) {
        this.mAutoRefreshIntervalInSeconds = autoRefreshSeconds;
        this.mAutoRefreshMillis = mAutoRefreshIntervalInSeconds * DefaultManager.ONE_SEC_IN_MILLIS;
    }

    /**
     * 1 slides up, 2 slides down, 3 scales vertically, 4 zooms in; any other value fades in.
     */
    public final void setAnimationType(int animationType) {
        mAnimationType = animationType;
    }

    /**
     * Each render reassigns mCustomAnimation from mAnimationType, so a value set here is replaced
     * at the next render.
     */
    public final void setCustomAnimation(Animation customAnimation) {
        mCustomAnimation = customAnimation;
    }

    /**
     * Reuses the image child if it is still attached, otherwise creates one. The click listener is
     * added only when the view is created.
     */
    private ImageView getImageBanner(Bitmap bitmap) {
        ImageView imageBanner = (ImageView) findViewById(ID_IMAGE_BANNER);
        if (null == imageBanner) {
            imageBanner = new ImageView(mActivity);
            imageBanner.setId(ID_IMAGE_BANNER);
            imageBanner.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageBanner.setOnClickListener(this);
        }

        imageBanner.setImageBitmap(bitmap);

        return imageBanner;
    }

    /**
     * Used for GIF banners. An existing HTML child is reused and only its content is reloaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView getHtmlBanner(String html) {
        WebView htmlBanner = (WebView) findViewById(ID_HTML_BANNER);
        if (null == htmlBanner) {
            htmlBanner = new WebView(getContext());
            htmlBanner.setId(ID_HTML_BANNER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                htmlBanner.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            // Alpha 1 of 255, so the background is almost fully transparent.
            htmlBanner.setBackgroundColor(Color.argb(1, 0, 0, 0));
            htmlBanner.setWebViewClient(new WebViewClient() {

                @Override
                public final void onPageFinished(WebView view, String url) {
                }

                @Override
                public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // tel: links are consumed and nothing is loaded. http and https links open in
                    // an external viewer. Any other scheme stays in the WebView.
                    if (url.startsWith("tel:")) {
                        return true; // block phone calls
                    }

                    if (url.startsWith("http")) {
                        // override here and let system handle it
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        getContext().startActivity(intent);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            htmlBanner.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            WebSettings webSettings = htmlBanner.getSettings();
            webSettings.setAllowFileAccess(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        }
        htmlBanner.loadDataWithBaseURL("", html, "text/html", "utf-8", "");

        return htmlBanner;
    }

    /**
     * A new MRAID view is created on every render. Registering this banner as listener is what
     * delivers the expand, resize and close callbacks.
     */
    private MraidWebView getMraidBanner(String html) {
        MraidWebView mraidBanner = new MraidWebView(mActivity);
        mraidBanner.setListener(this);
        mraidBanner.setBackgroundColor(Color.TRANSPARENT);
        mraidBanner.loadContent(html);
        return mraidBanner;
    }

    /**
     * Read data from a {@link InputStream} and return in a byte array
     * 
     * @param inputStream
     * @return {@link Byte} Array
     * @throws IOException
     */
    public static byte[] readFully(InputStream inputStream) {
        try {
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            return output.toByteArray();
        } catch (Throwable throwable) {
            throw ZedoStickyBanner.<RuntimeException>rethrow(throwable);
        }
    }

    // rethrows checked exceptions such as IOException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * If polling is already running, the current schedule is kept; the next render task reads the
     * new alias and type.
     */
    public final void attach(String alias, int bannerType) {
        mBannerType = bannerType;
        mAlias = alias;
        firstTimeRendering = true;
        resumeHandler();
    }

    /**
     * Only cancels a render task in progress; the handler's polling is left as it is.
     */
    public final void detach() {
        if (mRenderAdAsyncTask == null || mRenderAdAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
            return;
        }
        mRenderAdAsyncTask.cancel(true);
    }
    
    /**
     * Posted because the render task calls this from a background thread. Removing children and
     * setting GONE frees the space the banner took.
     */
    private void hideMe() {
        post(new Runnable() {
            
            @Override
            public final void run() {
                if (isBannerAttached()) {
                    /** Removing the child and set visibility gone. So that View can not occupy the space */
                    removeAllViews();
                    setVisibility(View.GONE);
                }
            }
        });
    }
    
    /**
     * Conserve aspect ratio of the 'original' within the 'max' container.
     * 
     * @param origWidth
     *            the original width of the image
     * @param origHeight
     *            the original height of the image
     * @param boundWidth
     *            the width of the available space
     * @param boundHeight
     *            the height of the available space
     * @return the combination of bounded width/height conserving the original aspect ratio
     */
    private Pair calculateAspectRatioFit(float origWidth, float origHeight, float boundWidth, float boundHeight) {
        // original ratio
        float ratioX = boundWidth / origWidth;
        float ratioY = boundHeight / origHeight;
        float ratio = Math.min(ratioX, ratioY);

        // new dimensions
        int scaleWidth = Math.round(origWidth * ratio);
        int scaleHeight = Math.round(origHeight * ratio);

        Pair scaledResult = new Pair(scaleWidth, scaleHeight);
        return scaledResult;
    }

    private long getNextAdPollingInterval() {
        if (firstTimeRendering) {
            return FIRST_AD_POLLING_INTERVAL_IN_MILLIS;
        } else {
            return mAutoRefreshMillis;
        }
    }

    /**
     * The check is for this instance: a header or footer counts as attached once it is a child of
     * the content view, wherever the other banner sits.
     */
    private boolean isBannerAttached() {
        return getParent() == mRootView;
    }

    public final int getBannerType() {
        return mBannerType;
    }

    /**
     * Only the image banner uses this listener; HTML and MRAID banners handle their own links.
     */
    @Override
    public final void onClick(View v) {
        if (!TextUtils.isEmpty(mClickUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mClickUrl));
            getContext().startActivity(intent);
        } else {
            Log.e(TAG, "No click action found :(");
        }
    }

    @Override
    public final void mraidAdExpanded() {
        mraidAdExpanded = true;
    }

    @Override
    public final void mraidAdResized() {
        mraidAdResized = true;
    }

    /**
     * Clears both MRAID flags before restarting, because the handler stops the loop while either
     * flag is set.
     */
    @Override
    public final void mraidAdClosed() {
        mraidAdResized = false;
        mraidAdExpanded = false;

        // resume handler if it was not running
        if (!isHandlerRunning) {
            resumeHandler();
        }
    }

    @Override
    protected final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onConfigurationChangedSupport(newConfig);
    }
    
    /**
     * Runs 200 ms later on the UI thread. Because the height bound equals the stored height, the
     * result never exceeds the stored size. For example, 728x90 with a 1280 width stays 728x90,
     * and with a 480 width it becomes 480x59.
     */
    private void onConfigurationChangedSupport(Configuration newConfig) {
        this.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                if (isBannerAttached()) {
                    // now available width may have changed, calculate now
                    mMaxWidth = AdDisplayStore.getScreenWidth(getContext());
                    Pair newSize = calculateAspectRatioFit(mBannerWidth, mBannerHeight, mMaxWidth, mBannerHeight);
                    android.widget.LinearLayout.LayoutParams updatedLayoutSizeParams = (android.widget.LinearLayout.LayoutParams) mStickyView
                            .getLayoutParams();
                    if (updatedLayoutSizeParams == null) {
                        Log.e(TAG, "onConfigurationChanged, layoutParams found null! returning!");
                        return;
                    }

                    // update layout params and set
                    updatedLayoutSizeParams.width = (Integer) newSize.first;
                    updatedLayoutSizeParams.height = (Integer) newSize.second;
                    mStickyView.setLayoutParams(updatedLayoutSizeParams);
                } else {
                    Log.e(TAG, "Configuration changed! BUT Banner NOT attached");
                }
            }
        }, 200L);
    }

    /**
     * One receiver for both registrations. Screen off stops polling. Screen on sets the flag and
     * resumes polling.
     */
    final class WakeUpReceiver extends BroadcastReceiver {

        private ZedoStickyBanner stickyBanner;

        WakeUpReceiver() {
            stickyBanner = ZedoStickyBanner.this;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(DefaultManager.ACTION_ZEDO_ANDROID_SDK_AD_READY)) {
                if (!stickyBanner.isHandlerRunning) {
                    stickyBanner.resumeHandler();
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                stickyBanner.isScreenOn = false;
                stickyBanner.pauseHandler(); // do nothing on handler while screen is off
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                stickyBanner.isScreenOn = true;
                stickyBanner.resumeHandler();
            }

        }
    }

    /**
     * Cancelling the task keeps its onPostExecute from scheduling another tick, so polling really
     * stops.
     */
    private void pauseHandler() {
        mHandler.removeCallbacksAndMessages(null); // remove the polling on handler

        // stop any AD rendering still in progress
        if (mRenderAdAsyncTask != null && mRenderAdAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            mRenderAdAsyncTask.cancel(true);
        }
        
        isHandlerRunning = false;
    }

    /**
     * No-op while a loop is running. Otherwise it clears pending ticks and starts a new loop whose
     * first tick comes 500 ms later.
     */
    private void resumeHandler() {
        if (isHandlerRunning) {
            // no need to proceed further
            return;
        }

        mHandler.removeCallbacksAndMessages(null); // remove any existing messages
        removeCallbacks(null); // remove any callbacks
        isHandlerRunning = true; // mark it running

        // cancel the previous async task if it is not running
        if (mRenderAdAsyncTask != null) {
            if (mRenderAdAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                mRenderAdAsyncTask.cancel(true);
            }
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(0), 500L);
    }

    /**
     * Static, holding the banner explicitly. doInBackground picks and sizes the next ad.
     * onProgressUpdate builds and shows the view on the UI thread. onPostExecute schedules the
     * next tick with the returned delay.
     */
    static class RenderAdAsyncTask extends AsyncTask<Void, AdRecord, Long> {

        private android.graphics.Bitmap bmpForImageBanner;
        private String htmlString;
        private String htmlGifTag;
        private AdRecord adIndexModel;
        LinearLayout.LayoutParams mStickyLayoutParams;
        
        
        ZedoStickyBanner mStickyBanner; // banner holding this task
        private Context mApplicationContext; // application context - not view context

        public RenderAdAsyncTask(ZedoStickyBanner stickyView) {
            mStickyBanner = stickyView;
            mApplicationContext = mStickyBanner.getContext().getApplicationContext();
        }

        @Override
        protected Long doInBackground(Void... arg0) {
            AdIndexStore adIndexStore = new AdIndexStore(mApplicationContext);
            // Offline, only non-HTML ads are chosen.
            if (AdDisplayStore.isNetworkConnected(mApplicationContext)) {
                adIndexModel = adIndexStore.findNextUnshown(mStickyBanner.mAlias);
            } else {
                /** Internet connection lost - get next Non-HTML AD to show. */
                adIndexModel = adIndexStore.findNextUnshownNonHtml(mStickyBanner.mAlias);
            }
            
            // With nothing to show, the banner is hidden but polling continues at the current
            // interval.
            if (null == adIndexModel) {
                // no AD to show, we must hide ourselves
                mStickyBanner.hideMe();
                
                // return the next polling interval
                return mStickyBanner.getNextAdPollingInterval();
            }
            
            AdDisplayStore adDisplayStore = new AdDisplayStore(mApplicationContext);
            AdMetadata adModel = adDisplayStore.getAd(adIndexModel.getAdId());

            // sanity check and make sure we have everything ready for us
            if (adModel == null || !adModel.isDownloaded()) {
                Log.e(TAG, "ad media not ready");

                return mStickyBanner.getNextAdPollingInterval();
            }

            // update banner height/width to what in AD DB, since AD can contain different from xml 
            mStickyBanner.mBannerWidth = AdDisplayStore.dpToPx(mApplicationContext, adModel.getWidth());
            mStickyBanner.mBannerHeight = AdDisplayStore.dpToPx(mApplicationContext, adModel.getHeight());

            // now available width may have changed, calculate now
            if (mStickyBanner.mBannerWidth > mStickyBanner.mMaxWidth) {
                Pair newSize = mStickyBanner.calculateAspectRatioFit(mStickyBanner.mBannerWidth,
                        mStickyBanner.mBannerHeight, mStickyBanner.mMaxWidth, mStickyBanner.mBannerHeight);
                mStickyBanner.mBannerWidth = (Integer) newSize.first;
                mStickyBanner.mBannerHeight = (Integer) newSize.second;
            }

            AdTriggerDao triggerDao = new AdTriggerDao(mStickyBanner.getContext());
            AdTrigger trigger = triggerDao.findByIndexId(adIndexModel.getId());
            mStickyBanner.mClickUrl = trigger.getClickUrl();

            // A GIF, found by a lowercase ".gif" file name, is shown as a page wrapping the local
            // file in a link to the click URL. Both values are HTML-encoded for the attributes.
            // Other images are decoded to a bitmap.
            if ("stdbanner".equalsIgnoreCase(adIndexModel.getAdType())) {
                String mediaType = AdDisplayStore.extractFileName(adModel.getDownloadedPath());
                if (mediaType.endsWith(".gif")) {
                    String imgPath = "file://" + adModel.getDownloadedPath();
                    htmlGifTag = "<html><head><style>"
                            + "body{padding:0px 0px 0px 0px;margin:0px 0px 0px 0px;} img{width:100%;}"
                            + "</style></head><body><a href=\""
                            + TextUtils.htmlEncode(String.valueOf(mStickyBanner.mClickUrl)) + "\" target=\"_blank\">"
                            + "<img src=\"" + TextUtils.htmlEncode(imgPath) + "\"/>" + "</a></body></html>";
                } else {
                    bmpForImageBanner = android.graphics.BitmapFactory.decodeFile(adModel.getDownloadedPath());
                }
            } else if ("html".equalsIgnoreCase(adIndexModel.getAdType())) {
                // we have HTML ad type
                htmlString = adModel.getContent();
            }

            // to be outside this method, we use publish progress to send data out
            publishProgress(adIndexModel);

            adIndexStore.markShown(adIndexModel.getId());
            mStickyBanner.firstTimeRendering = false; // 1st time is over.
            return mStickyBanner.getNextAdPollingInterval();
        }

        @Override
        protected void onProgressUpdate(AdRecord... values) {
            AdRecord adIndexModel = values[0];
            String type = adIndexModel.getAdType();

            if (type.equalsIgnoreCase("stdbanner")) {
                // A null GIF page means the bitmap path was taken.
                if (htmlGifTag == null) {
                    mStickyBanner.mStickyView = mStickyBanner.getImageBanner(bmpForImageBanner);
                } else {
                    mStickyBanner.mStickyView = mStickyBanner.getHtmlBanner(htmlGifTag);
                }
            } else if (type.equalsIgnoreCase("html")) {
                mStickyBanner.mStickyView = mStickyBanner.getMraidBanner(htmlString);
            }

            // A reused child keeps its LinearLayout params and only its size is updated. New views
            // get fresh params.
            mStickyLayoutParams = (LinearLayout.LayoutParams) mStickyBanner.mStickyView.getLayoutParams();
            if (null == mStickyLayoutParams) {
                mStickyLayoutParams = new LayoutParams(mStickyBanner.mBannerWidth, mStickyBanner.mBannerHeight);
            } else {
                mStickyLayoutParams.width = mStickyBanner.mBannerWidth;
                mStickyLayoutParams.height = mStickyBanner.mBannerHeight;
            }

            // NOTE: Screen may be rotating
            if (mStickyBanner.getVisibility() != View.VISIBLE) {
                mStickyBanner.setVisibility(View.VISIBLE);
            }
            
            // On the first render the banner adds itself to the content view at full width. A
            // header is brought to front so it draws above the layout. Any type other than the
            // header gets the footer path: bottom gravity and last index.
            if (!mStickyBanner.isBannerAttached()) {                
                // set params 
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                switch (mStickyBanner.mBannerType) {
                case BANNER_TYPE_HEADER:
                    mStickyBanner.mRootView.addView(mStickyBanner, lp);
                    mStickyBanner.setVisibility(View.VISIBLE);
                    mStickyBanner.mRootView.bringChildToFront(mStickyBanner);
                    break;
                default:
                case BANNER_TYPE_FOOTER:
                    lp.gravity = Gravity.BOTTOM;
                    mStickyBanner.mRootView.addView(mStickyBanner, mStickyBanner.mRootView.getChildCount(), lp);
                    mStickyBanner.setVisibility(View.VISIBLE);
                    break;
                }
            }

             /** Set the Animation. Published client value will set the Animation. If no value is
             * published or default is set then the default Animation will be set. */
            switch (mStickyBanner.mAnimationType) {
            case AdRenderer.ANIMATION_SLIDE_FROM_BOTTOM:
                mStickyBanner.mCustomAnimation = AdDisplayStore.createSlideUpAnimation(mStickyBanner.mBannerHeight);
                break;
            case AdRenderer.ANIMATION_SLIDE_FROM_TOP:
                mStickyBanner.mCustomAnimation = AdDisplayStore.createSlideDownAnimation(mStickyBanner.mBannerHeight);
                break;
            case AdRenderer.ANIMATION_EXPAND_FROM_TOP:
                mStickyBanner.mCustomAnimation = AdDisplayStore.createScaleVerticalAnimation();
                break;
            case AdRenderer.ANIMATION_ZOOM_IN:
                mStickyBanner.mCustomAnimation = AdDisplayStore.createZoomInAnimation();
                break;
            default:
                mStickyBanner.mCustomAnimation = AdDisplayStore.createFadeInAnimation();
                break;
            }

            // Clearing children first lets a reused banner view be added again without already
            // having a parent.
            mStickyBanner.removeAllViews();

            // add the AD view on the UI thread after the pending layout work
            mStickyBanner.post(new Runnable() {

                @Override
                public void run() {                    
                    mStickyBanner.mStickyView.setLayoutParams(mStickyLayoutParams);
                    mStickyBanner.addView(mStickyBanner.mStickyView);
                    mStickyBanner.mStickyView.startAnimation(mStickyBanner.mCustomAnimation);
                    
                    // The listener is set after the animation starts. Its end callback only logs
                    // the final size.
                    mStickyBanner.mCustomAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public final void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public final void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public final void onAnimationEnd(Animation arg0) {
                            Log.e(TAG,mStickyBanner.mStickyView.getWidth()+"X"+mStickyBanner.mStickyView.getHeight());
                        }
                    });
                }
            });

            /** Sending the message here for AD_RENDERING event. */
            fireAdRenderedAction(adIndexModel.getId());
        }

        /** Duplicate of the view adding done in onProgressUpdate. */
        void addBanner() {            
            mStickyBanner.mStickyView.setLayoutParams(mStickyLayoutParams);
            mStickyBanner.addView(mStickyBanner.mStickyView);
            mStickyBanner.mStickyView.startAnimation(mStickyBanner.mCustomAnimation);
            
            mStickyBanner.mCustomAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public final void onAnimationStart(Animation arg0) {
                }

                @Override
                public final void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public final void onAnimationEnd(Animation arg0) {
                    Log.e(TAG,mStickyBanner.mStickyView.getWidth()+"X"+mStickyBanner.mStickyView.getHeight());
                }
            });
            
            fireAdRenderedAction(adIndexModel.getId());
        }
        
        /**
         * Notifies ZedoAdServingService that the AD has been rendered.
         * 
         * @param adIndex
         *            - The ad index
         */
        private void fireAdRenderedAction(long adIndex) {
            Intent impression = new Intent(mApplicationContext, ZedoAdServingService.class);
            impression.setAction(DefaultManager.ACTION_ZEDO_ANDROID_SDK_AD_RENDERED);

            /** Sending the AD_Index_id in the Intent. */
            impression.putExtra("_id", adIndex);
            impression.putExtra("alias", mStickyBanner.mAlias);
            mApplicationContext.startService(impression);
        }

        /**
         * Schedules the next polling after the given interval unless the task was cancelled.
         * 
         * @param pullInterval
         *            - The delay in milliseconds before the next polling
         */
        @Override
        protected void onPostExecute(Long pullInterval) {
            if (!isCancelled()) {
                Message handlerMsg = Message.obtain();
                handlerMsg.what = 0;
                mStickyBanner.mHandler.sendMessageDelayed(handlerMsg, pullInterval);
            }
        }
    }
}
