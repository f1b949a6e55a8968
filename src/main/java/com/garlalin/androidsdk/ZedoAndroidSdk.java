/*
 * Sets up the ad SDK for an app. It rejects an empty network id, a null or empty alias map, or a
 * missing INTERNET or ACCESS_NETWORK_STATE permission by logging and returning before anything is
 * stored. It then starts a background advertising-ID lookup and sets the media path and refresh
 * interval. Each alias's numeric parts go into a preferences file named after that alias, and the
 * joined alias list and network id are saved. Only after all of this does it start the ad serving
 * service with the init action.
 */
package com.garlalin.androidsdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.garlalin.androidsdk.database.AdDisplayStore;
import com.garlalin.androidsdk.service.ZedoAdServingService;
import com.garlalin.androidsdk.utils.DefaultManager;
import com.garlalin.androidsdk.utils.Preferences;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class ZedoAndroidSdk {

    /**
     * sdk initialized intent action
     */
    public static final String ACTION_ZEDO_SDK_INIT = "com.garlalin.androidsdk.init";
    final static String pattern = "\\D+";// one or more non-digit characters

    private ZedoAndroidSdk() {}

    /**
     * Each check below logs and returns, so a failed check leaves preferences, storage and the
     * service untouched.
     */
    public static void init(Context context, String networkId, Map aliasMap) {
        if (TextUtils.isEmpty(networkId)) {
            logE("param 'networkId' found null or invalid! ZEDO sdk not initialized!");
            return;
        }

        if (aliasMap == null || aliasMap.isEmpty()) {
            logE("param 'aliasMap' found null or empty! ZEDO sdk not initialized!");
            return;
        }

        if (!isPermissionGranted(context, Manifest.permission.INTERNET)) {
            logE("Required permission android.permission.INTERNET not supported! Please add permission into your manifest file");
            logE("ZEDO sdk not initialized!");
            return;
        }

        if (!isPermissionGranted(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            logE("Required permission android.permission.ACCESS_NETWORK_STATE not supported! Please add permission into your manifest file");
            logE("ZEDO sdk not initialized!");
            return;
        }

        // The lookup runs on its own thread, so init does not wait for it and the ID may be stored
        // after the service has started.
        loadAdvertisingId(context);

        DefaultManager.MEDIA_STORAGE_PATH = context.getFilesDir().getAbsolutePath();
        DefaultManager.AD_AUTO_REFRESH_INTERVAL_SECONDS = 30;

        JSONObject object = new JSONObject(aliasMap);
        object.toString();

        // The keys are joined in iteration order into one comma-separated string, for example
        // "top,bottom" for two aliases.
        Set<String> alias = aliasMap.keySet();
        StringBuilder aliases = new StringBuilder();
        for (String singleAlias : alias) {
            // The map is untyped, so any value that is not a String throws ClassCastException
            // here.
            String cds = (String) aliasMap.get(singleAlias);
            if (aliases.length() == 0) {
                aliases.append(singleAlias);
            } else {
                aliases.append(",").append(singleAlias);
            }

            // Each alias gets its own private preferences file, so the same keys can hold
            // different values per alias.
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(singleAlias, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Worked example: "c12d34s56" splits into ["", "12", "34", "56"], because the leading
            // letter yields an empty first element, so index 1 is c, 2 is d and 3 is s.
            String[] cdsSplit = parseCds(cds);
            editor.putString("c", cdsSplit[1]);
            editor.putString("d", cdsSplit[2]);
            // The third number is optional, and without it "s" keeps any value from an earlier
            // init.
            if (cdsSplit.length > 3) {
                editor.putString("s", cdsSplit[3]);
            }
            // commit writes synchronously, so the values are on disk before the service is started
            // below.
            editor.commit();
        }
        Preferences.setAliases(context, aliases.toString());
        Preferences.setNetworkId(context, networkId);

        // Expired media cleanup is skipped when Preferences reports a first init.
        if (!Preferences.isFirstInit(context)) {
            AdDisplayStore.deleteExpiredMedia(context);
        }

        Intent serviceIntent = new Intent(context, ZedoAdServingService.class);
        serviceIntent.setAction(ACTION_ZEDO_SDK_INIT);
        context.startService(serviceIntent);

    }

    private static void logI(String msg) {
    }

    private static final String TAG = "com.garlalin";

    private static void logE(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * String.split drops trailing empty strings but keeps a leading one when the input starts with
     * a non-digit.
     */
    private static String[] parseCds(String cds) {
        return cds.split(pattern);
    }

    /**
     * checkCallingOrSelfPermission grants if either the calling process or this app holds the
     * permission.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        int perm = context.checkCallingOrSelfPermission(permission);
        return perm == PackageManager.PERMISSION_GRANTED;
    }

    private static void loadAdvertisingId(final Context context) {
        try {
            // The availability check runs on the caller's thread, while getAdvertisingIdInfo
            // blocks and cannot run on the main thread, hence the separate thread.
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AdvertisingIdClient.Info info = null;
                        try {
                            // Any of the caught exceptions only prints a stack trace, so the
                            // advertising ID is simply not stored.
                            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            Preferences.setAdvertisingId(context, info.getId());
                            logI("Loading advertising id " + info.getId());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            } else {
                logI("Play services result NOT SUCCESS! resultCode : " + result);
            }
        } catch (NoClassDefFoundError e) {
            Log.e("ZASdk", "Play Services not added as dependency!!");
        } catch (IllegalStateException e) {
            Log.e("ZASdk", e.getMessage());
        }

    }
}
