/*
 * A LinearLayout base for banner views that looks up the next ad for an alias off the UI thread
 * and passes the outcome to subclass callbacks. displayAd stores the alias and calls loadAdFromDb,
 * which cancels a LoadAdTask that is still running and starts a new one. The task writes the
 * index, metadata and trigger models, the pixel size and the entry animation onto the banner, and
 * onPostExecute then calls onAdAvailable for status 200 or onError otherwise. While attached, one
 * WakeUpReceiver tracks the local ad-ready broadcast and screen on/off, keeping isScreenOn and
 * forwarding to onSdkReady, onScreenOn and onScreenOff.
 */
package com.garlalin.androidsdk.banners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.garlalin.androidsdk.database.AdDisplayStore;
import com.garlalin.androidsdk.database.AdIndexStore;
import com.garlalin.androidsdk.database.AdTriggerDao;
import com.garlalin.androidsdk.model.AdMetadata;
import com.garlalin.androidsdk.model.AdRecord;
import com.garlalin.androidsdk.model.AdTrigger;
import com.garlalin.androidsdk.service.ZedoAdServingService;
import com.garlalin.androidsdk.utils.AdRenderer;
import com.garlalin.androidsdk.utils.DefaultManager;

public abstract class AbstractBanner extends LinearLayout {

    protected String mZedoAlias;
    protected int mBannerWidth, mBannerHeight;
    /**
     * Read by LoadAdTask when it builds the animation; values that match no AdRenderer case fall
     * back to a fade-in.
     */
    protected int mAnimationType = DefaultManager.DEFAULT_BANNER_ANIMATION;

    //activity & application context
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * One instance is registered twice, once with LocalBroadcastManager and once with the context,
     * so both registrations must be undone on detach.
     */
    private WakeUpReceiver wakeUpReceiver;
    private LoadAdTask loadAdAsyncTask;

    //Ad information object model
    protected AdRecord adIndexModel;
    protected AdMetadata adDisplayModel;
    protected AdTrigger adTriggerModel;

    //Animation
    protected Animation mCustomAnimation;

    //Logging purpose
    static final String TAG = "AbstractBanner";
    /**
     * Starts true, so the banner counts as screen-on until a screen-off broadcast arrives.
     */
    private boolean isScreenOn = true;

    public AbstractBanner(Context context) {
        super(context);
    }

    public AbstractBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created lazily and kept, so repeated attach/detach cycles reuse the same manager and
        // receiver.
        if (mLocalBroadcastManager == null) {
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext().getApplicationContext());
        }
        if (wakeUpReceiver == null) {
            wakeUpReceiver = new WakeUpReceiver();
        }
        final IntentFilter filter = new IntentFilter(DefaultManager.ACTION_ZEDO_ANDROID_SDK_AD_READY);
        mLocalBroadcastManager.registerReceiver(wakeUpReceiver, filter);

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on/off are system broadcasts that do not pass through LocalBroadcastManager, so
        // they need a registration on the context.
        getContext().registerReceiver(wakeUpReceiver, screenFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Relies on onAttachedToWindow having run first, since that creates mLocalBroadcastManager
        // and makes both registrations.
        mLocalBroadcastManager.unregisterReceiver(wakeUpReceiver);
        getContext().unregisterReceiver(wakeUpReceiver);
    }

    void loadAdFromDb() {

        //kill existing task
        if (loadAdAsyncTask != null && loadAdAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            // A task cancelled here does not reach the banner callbacks, because onPostExecute
            // checks isCancelled.
            loadAdAsyncTask.cancel(true);
        }

        loadAdAsyncTask = new LoadAdTask(AbstractBanner.this);
        // doInBackground runs off the UI thread; onPostExecute runs back on the UI thread.
        loadAdAsyncTask.execute(new Void[]{null});
    }

    /**
     * display zedo alias
     */
    public void displayAd(final String zedoAlias) {
        // A null alias is rejected before any field changes or a load starts.
        if (zedoAlias == null) {
            throw new RuntimeException("parameter \"zedoAlias\" cannot be NULL! Please provide a valid alias!");
        }
        mZedoAlias = zedoAlias;
        loadAdFromDb();
    }

    /**
     * set the animation to the banner
     */
    public void setAnimationType(int animationType) {
        mAnimationType = animationType;
    }
    /*
     * Abstract Methods
     */

    abstract void onAdAvailable();

    /**
     * Receives the LoadAdTask status: 404 when no unshown entry exists for the alias, 405 when an
     * entry has no metadata.
     */
    abstract void onError(int errorCode);

    /**
     * Fire ad rendered action towards {@link ZedoAdServingService}
     */
    protected void fireAdRenderedAction(long adId) {
        // Explicit intent to ZedoAdServingService carrying the given id as "_id" and the current
        // alias.
        Intent intent = new Intent(getContext(), ZedoAdServingService.class);
        intent.setAction(DefaultManager.ACTION_ZEDO_ANDROID_SDK_AD_RENDERED);
        intent.putExtra("_id", adId);
        intent.putExtra("alias", mZedoAlias);
        getContext().startService(intent);
    }

    abstract void onSdkReady();

    abstract void onScreenOn();

    abstract void onScreenOff();

    final class WakeUpReceiver extends BroadcastReceiver {
        private AbstractBanner outerBanner;

        public WakeUpReceiver() {
            outerBanner = AbstractBanner.this;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Checked in its own if, separate from the screen actions; the ad-ready action is
            // compared ignoring case.
            if (intent.getAction().equalsIgnoreCase(DefaultManager.ACTION_ZEDO_ANDROID_SDK_AD_READY)) {
                outerBanner.onSdkReady();
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                isScreenOn = false;
                outerBanner.onScreenOff();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                isScreenOn = true;
                outerBanner.onScreenOn();
            }
        }
    }

    /**
     * Static, so it holds the banner only through the explicit field set in the constructor.
     */
    static final class LoadAdTask extends AsyncTask<Void, Void, Integer> {

        private Context appContext;
        private AbstractBanner banner;

        public LoadAdTask(AbstractBanner banner) {
            this.banner = banner;
            // Stores are opened with the application context.
            appContext = this.banner.getContext().getApplicationContext();
        }

        @Override
        protected Integer doInBackground(Void[] params) {

            final AdIndexStore mAdIndexStore = new AdIndexStore(appContext);

            // With no network, the lookup is limited to non-HTML entries through
            // findNextUnshownNonHtml.
            if (AdDisplayStore.isNetworkConnected(appContext)) {
                banner.adIndexModel = mAdIndexStore.findNextUnshown(banner.mZedoAlias);
            } else {
                banner.adIndexModel = mAdIndexStore.findNextUnshownNonHtml(banner.mZedoAlias);
            }

            if (banner.adIndexModel == null) {
                // No unshown entry for the alias; the other models keep their previous values.
                return 404;
            } else {

                // collect Ad metadata from both DB and memory
                final AdDisplayStore mAdMetadataStore = new AdDisplayStore(appContext);
                banner.adDisplayModel = mAdMetadataStore.getAd(banner.adIndexModel.getAdId());

                if (banner.adDisplayModel != null) {

                    //VALIDATION OVER!
                    banner.mBannerWidth = AdDisplayStore.dpToPx(appContext, banner.adDisplayModel.getWidth());
                    // Both sizes are converted from dp to pixels; the slide animations below reuse
                    // the pixel height.
                    banner.mBannerHeight = AdDisplayStore.dpToPx(appContext, banner.adDisplayModel.getHeight());

                    //Ad Trigger
                    AdTriggerDao triggerDao = new AdTriggerDao(banner.getContext());
                    // The trigger is found by index id, not by ad id. Right after this the entry
                    // is marked shown, before onPostExecute, so a task cancelled later still
                    // leaves it marked.
                    banner.adTriggerModel = triggerDao.findByIndexId(banner.adIndexModel.getId());

                    //Mark this ad as shown!
                    mAdIndexStore.markShown(banner.adIndexModel.getId());

                    // Example: ANIMATION_SLIDE_FROM_BOTTOM builds a slide-up animation over
                    // mBannerHeight pixels; any unlisted value takes the default fade-in.
                    switch (banner.mAnimationType) {
                        case AdRenderer.ANIMATION_SLIDE_FROM_BOTTOM: {
                            banner.mCustomAnimation = AdDisplayStore.createSlideUpAnimation(banner.mBannerHeight);
                            break;
                        }
                        case AdRenderer.ANIMATION_SLIDE_FROM_TOP: {
                            banner.mCustomAnimation = AdDisplayStore.createSlideDownAnimation(banner.mBannerHeight);
                            break;
                        }
                        case AdRenderer.ANIMATION_EXPAND_FROM_TOP: {
                            banner.mCustomAnimation = AdDisplayStore.createScaleVerticalAnimation();
                            break;
                        }
                        case AdRenderer.ANIMATION_ZOOM_IN: {
                            banner.mCustomAnimation = AdDisplayStore.createZoomInAnimation();
                            break;
                        }
                        default: {
                            banner.mCustomAnimation = AdDisplayStore.createFadeInAnimation();
                        }
                    }
                    return 200;
                } else {
                    Log.e("AbstractBanner", "ad media not ready");
                    // The index entry exists but its metadata does not; adIndexModel stays set to
                    // that entry.
                    return 405;
                }

            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            // A cancelled task returns without calling onAdAvailable or onError.
            if (isCancelled()) {
                return;
            }

            // The Integer result is unboxed, so the comparison with 200 is by value.
            if (result == 200) {
                banner.onAdAvailable();
            } else {
                banner.onError(result);
            }
        }
    }

    /**
     * Reflects the last screen broadcast received while attached, or true if none arrived.
     */
    boolean isScreenOn() {
        return isScreenOn;
    }
}
