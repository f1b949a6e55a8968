package com.garlalin.androidsdk.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.garlalin.androidsdk.database.AdDisplayStore;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This class contains global configuration data and helper methods
 * used throughout the SDK
 *
 */
public final class DefaultManager {

	/**
	 * This is resolved once, when the class loads. The leading dot gives a hidden folder name.
	 */
	public static String MEDIA_STORAGE_PATH = Environment.getExternalStorageDirectory()+File.separator+".zedoandroidsdk";
	
	// Cache enabled flag
	public static boolean CACHE_ENABLED = true;
	
	public static final int ONE_SEC_IN_MILLIS = 1000;
	/**
	 * 60 * 1000 = 60,000 ms.
	 */
	public static final int ONE_MIN_IN_MILLIS = ONE_SEC_IN_MILLIS * 60;
	public static final int ONE_HOUR_IN_MILLIS = ONE_MIN_IN_MILLIS * 60;
	/**
	 * 24 * 3,600,000 = 86,400,000 ms.
	 */
	public static final int ONE_DAY_IN_MILLIS = ONE_HOUR_IN_MILLIS * 24;
	
	public static int CACHE_EXPIRY_MINUTES = 30;
	/**
	 * This is computed once at class load: 30 * 60,000 = 1,800,000 ms. Assigning
	 * CACHE_EXPIRY_MINUTES later does not update it.
	 */
	public static long CACHE_EXPIRY_MINUTES_IN_MILLIS = CACHE_EXPIRY_MINUTES * ONE_MIN_IN_MILLIS;
	
	public static int MEDIA_EXPIRY_DAYS = 7;
	/**
	 * 7 * 86,400,000 = 604,800,000 ms. The product is computed in int before widening to long, so
	 * more than 24 days overflows. Like the other millis values, it is fixed at class load.
	 */
	public static long MEDIA_EXPIRY_DAYS_IN_MILLIS = MEDIA_EXPIRY_DAYS * ONE_DAY_IN_MILLIS;
	
	public static int AD_AUTO_REFRESH_INTERVAL_SECONDS = 30;
	/**
	 * 30 * 1000 = 30,000 ms. This is fixed at class load, like the cache expiry.
	 */
	public static long AD_AUTO_REFRESH_INTERVAL_IN_MILLIS = AD_AUTO_REFRESH_INTERVAL_SECONDS * ONE_SEC_IN_MILLIS;

	public static String DEVICE_MANUFACTURER;
	
	public static String DEVICE_MODEL;

	public static ArrayList listLastFiveLocations;
	
	public static int NO_OF_ADS_TO_RETURN = 1;
	
	public static int AD_COUNT = 3;
	
	public static String IDFA = "";
	

    // Host (and port) of the ad server; a host app or a test may point it elsewhere
    public static String AD_SERVER_API_DOMAIN                     = "axp.garlalin.com";
    public static final String AD_SERVER_API_PATH1                    = "asw";
    public static final String AD_SERVER_API_PATH2                    = "fns.json";
   
    // URL Param names
    public static final String PARAM_NETWORK_ID			= "n";
    
    /**
     * "c", "d" and "s" are also the SharedPreferences keys that AdRequestUrlBuilder reads.
     * Renaming one changes both the stored key and the query name.
     */
    public static final String PARAM_CHANNEL_ID        	= "c";
    public static final String PARAM_DIMENSION_ID       = "d";
    public static final String PARAM_PUBLISHER_ID       = "s";
    
    public static final String PARAM_ID					= "id";
    
    public static final String PARAM_HEIGHT				= "h";
    public static final String PARAM_WIDTH				= "w";
    
    // Custom dimension names
    public static final String PARAM_NO_OF_ADS			= "cnt";
    public static final String PARAM_QUERY				= "q";
    /**
     * This carries the caret-separated "key:value" list built in AdRequestUrlBuilder.
     */
    public static final String PARAM_CUSTOMTARGETING    = "ct";
    public static final String PARAM_IP					= "ip";
    public static final String PARAM_CACHE_EXPIRY       = "cexp";
    public static final String PARAM_CACHE_BUSTER       = "cb";
    public static final String PARAM_COOKIE				= "cookie";
    
    public static final int DEFAULT_BANNER_COLOR        = 0;
    
    // SharedPreference Key names
    public static final String KEY_ALIAS				= "alias";
    public static final String KEY_NCD					= "ncd";
    
    /**
     * This is the same file name Preferences uses, so both refer to one preferences file.
     */
    public static final String PREFERENCE_DEFAULT_MANAGER = "default_manager";
    
    public static final int REQUEST_CODE_CACHE_EXPIRY 	= 1;
    
    public static final String ACTION_ZEDO_ANDROID_SDK_AD_RENDERED
								= "com.garlalin.androidsdk.adrendered";
    public static final String ACTION_ZEDO_ANDROID_SDK_AD_READY
								= "com.garlalin.androidsdk.adready";
    
    // Interstitial mode flags
    public static final int INTERSTITIAL_MODE_NONE = -1;
    public static final int INTERSTITIAL_MODE_FULL_PAGE = 0;
    public static final int INTERSTITIAL_MODE_POPUP = 1;
    
    // Interstitial mode
    public static int currentInterstitialMode = INTERSTITIAL_MODE_NONE;
    
    // Default banner animation
    public static int DEFAULT_BANNER_ANIMATION = AdRenderer.ANIMATION_FADE_IN;
    
    // Cached mraid javascript, loaded on first use
    private static String mraidScript = null;
    
    // HTML for displaying ad
    public static final String HTML_AD = "<html><head>"
            + "<style>"
            + "body {"
            + "padding : 0px;"
            + "margin : 0px;"
            + "} </style>"
            + "<script type=\"text/javascript\">"
            + "%s" // mraid js
            + "</script>"
            + "</head>"
            + "<body>" 
            + "<center>"
            + "<script>"
            + "%s" // ad call
            + "</script>" 
            + "</center>"
            + "</body></html>";
    
    /**
     * Method to get mraid javascript for handling ads
     * 
     */
    public static final String getMraidJavaScript() {
        // The script is read once and then served from the cache. An empty resource would be
        // re-read on every call.
        if (TextUtils.isEmpty(mraidScript)) {
            final Class<DefaultManager> c = DefaultManager.class;
            final InputStream is = c.getResourceAsStream("/xmraid.js");
            mraidScript = convertStreamToString(is);
        }
        return mraidScript;
    }
    
    private static final String convertStreamToString(java.io.InputStream is) {
        // "\\A" matches only at the start of input, so next() returns the whole stream. An empty
        // stream yields "".
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        final String text = (s.hasNext()) ? s.next() : "";
        // Closing the scanner closes the resource stream too.
        s.close();
        return text;
    }
    
    /**
     * Method to get default or custom close button.
     * 
     * @param context instance of {@link android.content.Context} to be used.
     * 
     * @return {@link android.graphics.drawable.Drawable Drawable} Drawable to use as close button
     */
    public static final Drawable getCloseButtonDrawable(final Context context) {
        // Stays null if loading throws, so callers must accept a null drawable.
        Drawable retVal = null;
        try {
            // Special load directly from library path
            final Class<DefaultManager> c = DefaultManager.class;
            final InputStream is = c.getResourceAsStream("/close_button.png");
            retVal = new BitmapDrawable(context.getResources(), is);
            is.close();
        } catch (Exception e) {
            Log.e("DefaultManager", "Error loading built in close button.  Exception:" + e);
        }

        return retVal;
    }
    
    /**
     * Method to get Zedo specific user agent
     * 
     * @return zedo android sdk user agent
     */
    public static final String getZedoUserAgent() {
    	final String format = "Mozilla/5.0 (Linux; Android %s; %s %s/%s) ZAndroidSdk";
    	final String fw = AdDisplayStore.getFirmwareBuild();
    	
        return String.format(format, Build.VERSION.RELEASE, Build.MODEL, fw, Build.MODEL);
    }
    
    /**
     * Method to get ifa
     * @param context
     * 
     * @return ifa
     */
    public static String getIfa(final Context context) {
        String ifa = Preferences.getAdvertisingId(context);
        if(TextUtils.isEmpty(ifa)) {
            // Falls back to ANDROID_ID when no advertising id is stored or the stored one is
            // empty.
            ifa = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return ifa;
    }
}
