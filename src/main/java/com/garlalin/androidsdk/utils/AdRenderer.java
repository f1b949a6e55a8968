package com.garlalin.androidsdk.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.garlalin.view.InterstitialDialog;
import com.garlalin.view.ZedoStickyBanner;

/**
 * This class contains methods to render various types of Zedo ads in one of the following 
 * ways<br>
 * <ol>
 * <li>Ad is displayed at top of the canvas</li>
 * <li>Ad is displayed at bottom of the canvas</li>
 * <li>Ad is displayed in full screen</li>
 * <li>Ad is displayed in a popup window with some part of background visible</li>
 * </ol>
 * 
 */
public class AdRenderer {
    /**
     * An enumeration of possible animation types
     * 
     */
	public static final int ANIMATION_NONE = 0;

	/**
	 * These values reach the banner and dialogs as plain ints.
	 */
	public static final int ANIMATION_SLIDE_FROM_BOTTOM = 1;

	public static final int ANIMATION_SLIDE_FROM_TOP = 2;

	public static final int ANIMATION_EXPAND_FROM_TOP = 3;

	public static final int ANIMATION_ZOOM_IN = 4;

	public static final int ANIMATION_FADE_IN = 5;

	private static final String TAG = AdRenderer.class.getSimpleName();

	/**
	 * Method to display an ad at top of the viewable canvas.
	 * 
	 * @param activity
	 *            Instance of {@link android.app.Activity} from where this method is called.
	 * @param channelId
     *            The channelId which defines which ad will be served by the
     *            server.
	 */
    public static final void showStickyHeader(final Activity activity,
	        final String channelId) {
	    // The default animation is read from a mutable static on every call, so a change to
	    // DefaultManager.DEFAULT_BANNER_ANIMATION affects later calls.
	    showStickyHeader(activity, channelId, DefaultManager.DEFAULT_BANNER_ANIMATION);
	}

	/**
     * Method to display an ad at top of the viewable canvas.
     * 
     * @param activity
     *            Instance of {@link android.app.Activity} from where this method is called.
     * @param channelId
     *            The channelId which defines which ad will be served by the
     *            server.
     * @param animationType
     *            Animation to be used while displaying ad.
     */
	public static final void showStickyHeader(final Activity activity,
	        final String channelId, final int animationType) {
	    // Defaults for this overload are a grey "#CCCCCC" background and opacity 0, the same as
	    // the footer overload.
	    showStickyHeader(activity, channelId, animationType,
                "#CCCCCC", 0);
	}
	
	/**
     * Method to display an ad at top of the viewable canvas with a specific background 
     * color and opacity.
     * 
     * @param activity
     *            Instance of {@link android.app.Activity} from where this method is called.
     * @param channelId
     *            The channelId which defines which ad will be served by the
     *            server.
     * @param animationType
     *            Animation to be used while displaying ad.
     * @param backgroundColor
     *            Color to be used as background for the ad.
     * @param opacity
     *            Opacity to be used for the ad.
     */
	public static final void showStickyHeader(final Activity activity,
	        final String channelId, final int animationType,
            final String backgroundColor, final int opacity) {
	    // A null list view means the banner is not tied to any list.
	    showStickyHeader(activity, channelId, animationType, backgroundColor, opacity, null);
	}
	
	/**
     * Method to display an ad at top of the viewable canvas with a specific background 
     * color and opacity.
     * 
     * @param activity
     *            Instance of {@link android.app.Activity} from where this method is called.
     * @param channelId
     *            The channelId which defines which ad will be served by the
     *            server.
     * @param animationType
     *            Animation to be used while displaying ad.
     * @param backgroundColor
     *            Color to be used as background for the ad.
     * @param opacity
     *            Opacity to be used for the ad.
     */
	public static final void showStickyHeader(final Activity activity,
	        final String channelId, final int animationType,
            final String backgroundColor, final int opacity, final AbsListView listView) {
	    // An existing header is reused as is. Animation, color, opacity and list view are applied
	    // only when a new banner is created, so a second call with other styling changes only the
	    // channel.
	    ZedoStickyBanner banner = getHeaderBanner(activity);
        if (banner == null) {
            banner = new ZedoStickyBanner(activity);
            banner.setAnimationType(animationType);
            banner.setBackgroundColor(backgroundColor);
            banner.setAlpha(opacity);
            banner.setAdhesive(listView);
        }
        banner.attach(channelId, ZedoStickyBanner.BANNER_TYPE_HEADER);
	}

	/**
	 * Method to display an ad at bottom of the viewable canvas.
	 * 
	 * @param activity
	 *            Instance of {@link android.app.Activity} from where this method is called.
	 * @param channelId
     *            The channelId which defines which ad will be served by the
     *            server.
	 */
    public static final void showStickyFooter(final Activity activity,
            final String channelId) {
        showStickyFooter(activity, channelId, DefaultManager.DEFAULT_BANNER_ANIMATION);
    }

	/**
     * Method to display an ad at bottom of the viewable canvas.
     * 
     * @param activity
     *            Instance of {@link android.app.Activity} from where this method is called.
     * @param channelId
     *            The channelId which defines which ad will be served by the
     *            server.
     * @param animationType
     *            Animation to be used while displaying ad.
     */
	public static final void showStickyFooter(final Activity activity,
            final String channelId, final int animationType) {
        showStickyFooter(activity, channelId, animationType, "#CCCCCC", 0);
    }
	
	/**
     * Method to display an ad at bottom of the viewable canvas with a specific background 
     * color and opacity.
     * 
     * @param activity
     *            Instance of {@link android.app.Activity} from where this method is called.
     * @param channelId
     *            The channelId which defines which ad will be served by the
     *            server.
     * @param animationType
     *            Animation to be used while displaying ad.
     * @param backgroundColor
     *            Color to be used as background for the ad.
     * @param opacity
     *            Opacity to be used for the ad.
     */
	public static final void showStickyFooter(final Activity activity,
            final String channelId, final int animationType,
            final String backgroundColor, final int opacity) {
	    showStickyFooter(activity, channelId, animationType, backgroundColor, opacity, null);
	}
	
	/**
     * Method to display an ad at bottom of the viewable canvas with a specific background 
     * color and opacity.
     * 
     * @param activity
     *            Instance of {@link android.app.Activity} from where this method is called.
     * @param channelId
     *            The channelId which defines which ad will be served by the
     *            server.
     * @param animationType
     *            Animation to be used while displaying ad.
     * @param backgroundColor
     *            Color to be used as background for the ad.
     * @param opacity
     *            Opacity to be used for the ad.
     */
	public static final void showStickyFooter(final Activity activity,
            final String channelId, final int animationType,
            final String backgroundColor, final int opacity, final AbsListView listView) {
	   // The footer follows the same reuse rule as the header: styling arguments are ignored when
	   // a footer is already shown.
	   ZedoStickyBanner banner = getFooterBanner(activity);
       if (banner == null) {
           banner = new ZedoStickyBanner(activity);
           banner.setAnimationType(animationType);
           banner.setBackgroundColor(backgroundColor);
           banner.setAlpha(opacity);
           banner.setAdhesive(listView);
       }
       banner.attach(channelId, ZedoStickyBanner.BANNER_TYPE_FOOTER);
	}

	/**
	 * Method to display an ad in full screen.
	 * 
	 * @param activity
	 *            Instance of {@link android.app.Activity} from where this method is called.
	 * @param channelId
     *            The channelId which defines which ad will be served by the
     *            server.
	 */
	public static final void showFullScreenInterstitial(final Activity activity,
	        final String channelId) {
	    // Interstitials default to ANIMATION_NONE, not to the banner default animation.
	    showFullScreenInterstitial(activity, channelId, AdRenderer.ANIMATION_NONE);
	}
	
	/**
     * Method to display an ad in full screen.
     * 
     * @param activity
     *            Instance of {@link android.app.Activity} from where this method is called.
     * @param channelId
     *            The channelId which defines which ad will be served by the
     *            server.
     * @param animationType
     *            Animation to be used while displaying ad.
     */
	public static final void showFullScreenInterstitial(final Activity activity,
            final String channelId, final int animationType) {
	    InterstitialDialog popup;
	    // The extra int argument is the only difference from the pop-up variant, which uses the
	    // two-argument constructor.
	    popup = new InterstitialDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, channelId);
        // Set before loadAd() so the value is already in place when loading starts.
        popup.animationType = animationType;
        popup.loadAd();
	}
	
	/**
	 * Method to display an ad in a popup window with some part of
	 * background visible.
	 * 
	 * @param activity
	 *            Instance of {@link android.app.Activity} from where this method is called.
	 * @param channelId
     *            The channelId which defines which ad will be served by the
     *            server.
	 */
    public static final void showPopUpInterstitial(final Activity activity,
            final String channelId) {
        // Interstitials default to ANIMATION_NONE, not to the banner default animation.
        showPopUpInterstitial(activity, channelId, AdRenderer.ANIMATION_NONE);
    }
	
	/**
     * Method to display an ad in a popup window with some part of
     * background visible.
     * 
     * @param activity
     *            Instance of {@link android.app.Activity} from where this method is called.
     * @param channelId
     *            The channelId which defines which ad will be served by the
     *            server.
     * @param animationType
     *            Animation to be used while displaying ad.
     */
	public static final void showPopUpInterstitial(final Activity activity,
            final String channelId, final int animationType) {
	    
	    // Each call builds a new dialog. Earlier pop-ups are not looked up or reused.
	    final InterstitialDialog popup = new InterstitialDialog(activity, channelId);
        popup.animationType = animationType;
        popup.loadAd();
	}
	
	private static ZedoStickyBanner getHeaderBanner(final Activity activity) {
        // This assumes the decor view is a ViewGroup whose android.R.id.content view is a
        // FrameLayout. Any other layout throws a ClassCastException here.
        final ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        final FrameLayout contentLayout = (FrameLayout) rootView.findViewById(android.R.id.content);
        // The header follows the activity's own content at index 0, before or after a footer.
        // With no header among them a new banner is made.
        for (int i = 1; i < contentLayout.getChildCount(); i++) {
            final View bannerView = contentLayout.getChildAt(i);
            Log.d(TAG, "rootView.getChildAt(" + i + ") instanceof "+bannerView.getClass().getCanonicalName());
            if (bannerView instanceof ZedoStickyBanner
                    && ((ZedoStickyBanner) bannerView).getBannerType() == ZedoStickyBanner.BANNER_TYPE_HEADER) {
                return (ZedoStickyBanner)bannerView; 
            }
        }
        
        return null;
    }
    
    private static ZedoStickyBanner getFooterBanner(final Activity activity) {
        final ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        final FrameLayout contentLayout = (FrameLayout) rootView.findViewById(android.R.id.content);
        int childCount = contentLayout.getChildCount();
        // The footer follows the activity's own content at index 0, before or after a header.
        for (int i = 1; i < childCount; i++) {
            final View bannerView = contentLayout.getChildAt(i);
            Log.d(TAG, "rootView.getChildAt(" + i + ") instanceof "+bannerView.getClass().getCanonicalName());
            // check if bannerView is a footer banner then return it
            if (bannerView instanceof ZedoStickyBanner
                    && ((ZedoStickyBanner) bannerView).getBannerType() == ZedoStickyBanner.BANNER_TYPE_FOOTER) {
                return (ZedoStickyBanner)bannerView; 
            }
        }
        
        return null;
    }
}
