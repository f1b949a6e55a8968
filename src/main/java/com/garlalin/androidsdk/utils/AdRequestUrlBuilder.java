package com.garlalin.androidsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garlalin.androidsdk.database.AdDisplayStore;

import java.util.Locale;

/**
 * This class builds url to be used for fetching ads
 * 
 *
 */
public class AdRequestUrlBuilder {
    /**
     * Build url for fetching ads
     * 
     * @param context
     * @param preferenceName
     * @return ad request url
     */
    public static String buildAdRequestUrl(
            final Context context,
            final String preferenceName) {
        // Fetch channel id, dimension id and publisher id from the given preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Each value is null when missing from the given preference file.
        String channelId = sharedPreferences.getString(DefaultManager.PARAM_CHANNEL_ID, null);
        String dimensionId = sharedPreferences.getString(DefaultManager.PARAM_DIMENSION_ID, null);
        String publisherId = sharedPreferences.getString(DefaultManager.PARAM_PUBLISHER_ID, null);
        
        // Build url
        Uri.Builder uriBuilder = new Uri.Builder().scheme("https")
                .encodedAuthority(DefaultManager.AD_SERVER_API_DOMAIN)
                .appendPath(DefaultManager.AD_SERVER_API_PATH1)
                .appendPath(DefaultManager.AD_SERVER_API_PATH2)
                .appendQueryParameter(DefaultManager.PARAM_NETWORK_ID, Preferences.getNetworkId(context))
                .appendQueryParameter(DefaultManager.PARAM_CHANNEL_ID, channelId)
                .appendQueryParameter(DefaultManager.PARAM_DIMENSION_ID, dimensionId);
        
        // The result has the form "mnf:X^mdn:Y^...^ifa:Z": key:value pairs joined by '^', with no
        // caret after the final ifa pair.
        StringBuilder customTarget = new StringBuilder();
        
        customTarget.append("mnf:" + Build.MANUFACTURER + "^");
		customTarget.append("mdn:" + Build.MODEL + "^");
		// Both mdn and mdu carry Build.MODEL.
		customTarget.append("mdu:" + Build.MODEL + "^");
		
		// Determine device type based on screen layout
		boolean isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		String deviceType = isTablet ? "Tablet" : "SmartPhone";
		
		customTarget.append("typ:" + deviceType + "^");
		
		// Calculate connection type - 3G/Wifi
		final NetworkInfo mobileInfo = AdDisplayStore.getActiveNetworkInfo(context);
		// A "con" pair is added only for a connected mobile or Wi-Fi network. Otherwise it is left
		// out.
		final boolean mobileAvailable = mobileInfo != null
				&& mobileInfo.isConnected()
				&& mobileInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		if (mobileAvailable) {
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final int networkType = telephonyManager.getNetworkType();
			
			/** 
			 * constant  value  - details
			 * NETWORK_TYPE_1xRTT 	7    Current network is 1xRTT
				NETWORK_TYPE_CDMA 		4    Current network is CDMA: Either IS95A or IS95B
				NETWORK_TYPE_EDGE 		2    Current network is EDGE
				NETWORK_TYPE_EHRPD 		14   Current network is eHRPD
				NETWORK_TYPE_EVDO_0 	5    Current network is EVDO revision 0
				NETWORK_TYPE_EVDO_A 	6    Current network is EVDO revision A
				NETWORK_TYPE_EVDO_B 	12   Current network is EVDO revision B
				NETWORK_TYPE_GPRS 		1    Current network is GPRS
				NETWORK_TYPE_HSDPA 		8    Current network is HSDPA
				NETWORK_TYPE_HSPA 		10   Current network is HSPA
				NETWORK_TYPE_HSPAP 		15   Current network is HSPA+
				NETWORK_TYPE_HSUPA 		9    Current network is HSUPA
				NETWORK_TYPE_IDEN 		11   Current network is iDen
				NETWORK_TYPE_LTE		13   Current network is LTE
				NETWORK_TYPE_UMTS 		3    Current network is UMTS
				NETWORK_TYPE_UNKNOWN 	0    Network type is unknown
			 */
			String connectionType = "";
			// Any type not listed here, including newer network types, maps to "Unknown".
			switch(networkType) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					connectionType = "2G";
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_UMTS:
					connectionType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					connectionType = "4G";
					break;
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				default:
					connectionType = "Unknown";
					break;
			}
			customTarget.append("con:" + connectionType + "^");
		} else {
			final NetworkInfo wifiInfo = AdDisplayStore.getActiveNetworkInfo(context);
			final boolean wifiAvailable = wifiInfo != null
					&& wifiInfo.isConnected()
					&& wifiInfo.getType() == ConnectivityManager.TYPE_WIFI;
			if (wifiAvailable) {
				customTarget.append("con:wifi" + "^");
			}
		}
        
		customTarget.append("osn:Android^");
		customTarget.append("vsn:" + Build.VERSION.RELEASE + "^");
		customTarget.append("osv:" + Build.VERSION.SDK_INT + "^");
		
		// Append the last saved location, if any
		String latitude = Preferences.getLatitude(context);
		String longitude = Preferences.getLongitude(context);
		// Both coordinates must be saved, or neither is sent.
		if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
			customTarget.append("lat:" + latitude + "^");
			customTarget.append("long:" + longitude + "^");
		}
		
		// The country comes from the resource configuration locale, while "lng" uses
		// Locale.getDefault(). The two can differ.
		String countryCode = context.getResources().getConfiguration().locale.getCountry();
		customTarget.append("cn:" + countryCode + "^");
		
		if (!TextUtils.isEmpty(AdDisplayStore.getCarrierName(context))) {
			customTarget.append("crn:"+AdDisplayStore.getCarrierName(context) + "^");
			
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = tm == null ? null : tm.getNetworkOperator();
			if (!TextUtils.isEmpty(networkOperator)) {
				// The operator string is MCC followed by MNC, e.g. "310260" gives mcc "310" and
				// mnc "260".
				String mcc = networkOperator.substring(0, 3);
				customTarget.append("mcc:"+mcc + "^");

				String mnc = networkOperator.substring(3);
				customTarget.append("mnc:"+mnc + "^");
			}
		}
		
		// set language
		customTarget.append("lng:" + Locale.getDefault().getLanguage()+ "^");
		
		// set ifa
		customTarget.append("ifa:" + DefaultManager.getIfa(context));
        
		// Fixed pairs are always appended, so this is never empty and "ct" is always sent.
		String custom_param = customTarget.toString();

        // Append custom targeting, if any
        if (!TextUtils.isEmpty(custom_param)) {
            uriBuilder.appendQueryParameter(DefaultManager.PARAM_CUSTOMTARGETING, custom_param);
        }
        
        // append 's'
        if(!TextUtils.isEmpty(publisherId)) {
            // "s" is added only when non-empty, unlike "c" and "d", which are always appended.
            uriBuilder.appendQueryParameter(DefaultManager.PARAM_PUBLISHER_ID, publisherId);
        }
        
        // Return URL
        return uriBuilder.build().toString();
    }
}
