package com.garlalin.androidsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * This class contains methods to deal with {@link android.content.SharedPreferences SharedPreferences}
 * 
 *
 */
public final class Preferences {
	
	/**
	 * Holds the instance from the first Context seen. Later contexts are ignored.
	 */
	private static SharedPreferences preferences = null;
	/**
	 * This matches DefaultManager.PREFERENCE_DEFAULT_MANAGER, so both name one file.
	 */
	private static final String PREFERENCES = "default_manager";
	private static final String KEY_FIRST_INIT = "is_first_init";
	private static final String LATITUDE = "lat";
	private static final String LONGITUDE = "lon";
	private static final String LOCATION_TIME = "loc_time";
	private final static String KEY_ADVERTISING_ID = "key_advertising_id";

    private static final String ALIASES = "key_aliases";
    private static final String NETWORK_ID = "network_id";
	
	private static SharedPreferences getPreferences(final Context context) {
		if(preferences == null) {
			preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		}
		return preferences;
	}
	
	/**
	 * Save NETWORK_ID to SharedPreferences
	 * 
	 * @param context
	 * @param networkId
	 */
	public static void setNetworkId(final Context context, final String networkId) {
	    preferences = getPreferences(context);
	    SharedPreferences.Editor editor = preferences.edit();
	    editor.putString(NETWORK_ID, networkId);
	    // commit() writes to disk before returning, on the calling thread.
	    editor.commit();
	}
	
	/**
     * Retrieve NETWORK_ID from SharedPreferences
     * @param context
     * @return network id
     */
	public static String getNetworkId(final Context context) {
	    preferences = getPreferences(context);
	    return preferences.getString(NETWORK_ID, null);
	}
	
	/**
	 * Method to check whether SDK is being initialized for the first time
	 * 
	 * @param context
	 * @return whether this is the first initialization
	 */
	public static boolean isFirstInit(final Context context) {
		preferences = getPreferences(context);
		// Defaults to true, so a fresh install counts as a first init until setFirstInitDone runs.
		return preferences.getBoolean(KEY_FIRST_INIT, true);
	}
	
	/**
	 * Method to state completion of SDK initialization for the first time
	 * 
	 * @param context - {@link android.content.Context Context}
	 * @param initComplete
	 */
	public static void setFirstInitDone(final Context context, final boolean initComplete) {
		preferences = getPreferences(context);
		final SharedPreferences.Editor editor = preferences.edit();
		// After this, isFirstInit returns false for good.
		editor.putBoolean(KEY_FIRST_INIT, false);
		editor.commit();
	}
	
	/**
	 * Method to store last {@link android.location.Location Location} found earlier
	 * 
	 * @param context - {@link android.content.Context Context}
	 * @param location - {@link android.location.Location Location}
	 */
	public static void saveLocation(final Context context, final Location location) {
		preferences = getPreferences(context);
		final SharedPreferences.Editor editor = preferences.edit();
		// Coordinates and time are stored as decimal strings, so getters return text. The time is
		// Location.getTime(), UTC milliseconds. location must not be null.
		editor.putString(LATITUDE, String.valueOf(location.getLatitude()));
		editor.putString(LONGITUDE, String.valueOf(location.getLongitude()));
		editor.putString(LOCATION_TIME, String.valueOf(location.getTime()));
		editor.commit();
	}
	
	/**
     * Method to get advertising Id from SharedPreferences
     * 
     * @param context - {@link android.content.Context Context}
     * 
     * @return advertising id
     */
	public static String getAdvertisingId(final Context context) {
	    preferences = getPreferences(context);
	    // Null when never stored. DefaultManager.getIfa then falls back to ANDROID_ID.
	    return preferences.getString(KEY_ADVERTISING_ID, null);
	}
	
	/**
	 * Method to store advertising Id to SharedPreferences
	 * 
	 * @param context - {@link android.content.Context Context}
	 * @param advertisingId
	 */
	public static void setAdvertisingId(final Context context, final String advertisingId) {
	    preferences = getPreferences(context);
	    final SharedPreferences.Editor editor = preferences.edit();
	    editor.putString(KEY_ADVERTISING_ID, advertisingId);
	    editor.commit();
	}
	
	/**
	 * Method to get saved latitude from SharedPreferences
	 * 
	 * @param context - {@link android.content.Context Context}
	 * 
	 * @return latitude for the last known location
	 */
	public static String getLatitude(final Context context) {
		preferences = getPreferences(context);
		return preferences.getString(LATITUDE, null);
	}
	
	/**
     * Method to get saved longitude from SharedPreferences
     * 
     * @param context - {@link android.content.Context Context}
     * 
     * @return longitude for the last known location
     */
    public static String getLongitude(final Context context) {
        preferences = getPreferences(context);
        return preferences.getString(LONGITUDE, null);
    }
    
    /**
     * Method to store longitude to SharedPreferences
     * 
     * @param context
     * @param longitude
     */
    public static void setLongitude(final Context context, final String longitude) {
        preferences = getPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LONGITUDE, longitude);
        editor.commit();
    }
    
    /**
     * Method to store aliases to SharedPreferences
     * 
     * @param context
     * @param aliases
     */
    public static void setAliases(final Context context, final String aliases) {
        preferences = getPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ALIASES, aliases);
        editor.commit();
    }
    
    /**
     * Method to retrieve aliases from SharedPreferences
     * 
     * @param context
     * @return aliases
     */
    public static String getAliases(final Context context) {
        preferences = getPreferences(context);
        return preferences.getString(ALIASES, null);
    }

}
