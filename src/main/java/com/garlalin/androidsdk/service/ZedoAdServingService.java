/*
 * Background service that keeps a cache of ads for each configured alias. It fetches ads from the
 * ad server, stores their index, trigger and display rows, downloads banner media, and sends
 * tracking requests once an ad is shown. Fetches run one at a time: a single-thread executor runs
 * AdFetchJob, which runs AdDownloadJob for each alias, which calls downloadAd once per ad. Media
 * and tracking jobs run on the small tracking pool. A main-looper handler takes cookie updates,
 * refresh requests and ad-ready notices from those threads, while start intents and connectivity
 * broadcasts decide when a fetch begins.
 */
package com.garlalin.androidsdk.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.garlalin.androidsdk.ZedoAndroidSdk;
import com.garlalin.androidsdk.database.AdDisplayStore;
import com.garlalin.androidsdk.database.AdIndexStore;
import com.garlalin.androidsdk.database.AdTriggerDao;
import com.garlalin.androidsdk.model.AdMetadata;
import com.garlalin.androidsdk.model.AdRecord;
import com.garlalin.androidsdk.model.AdTrigger;
import com.garlalin.androidsdk.utils.AdRequestUrlBuilder;
import com.garlalin.androidsdk.utils.DefaultManager;
import com.garlalin.androidsdk.utils.LocationFinder;
import com.garlalin.androidsdk.utils.Preferences;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class ZedoAdServingService extends Service {

    /**
     * With the unbounded queue built in onCreate, this pool never grows past its single core
     * thread, because extra threads are only added when the queue is full.
     */
    private int maxPoolSize = 2;

    private int corePoolSize = 1;

    /**
     * Executor of the fetch now in progress; startDownloads replaces it only after the previous
     * one has terminated.
     */
    private ExecutorService singleThreadExecutor;

    /**
     * worker thread executor for media download and tracking jobs
     */
    private TrackingThreadPoolExecutor downloadExecutor;

    /**
     * Pending work queue. This is for "WAITING" runnables who are yet to go for execution!
     */
    private BlockingQueue pendingQueue;

    private ConnectivityReceiver connectivityReceiver;

    /**
     * Cookie per alias, kept for the life of this service. It is filled from the database at each
     * fetch and from server answers via handler message 2, and is sent with each ad request.
     */
    Map cookies;

    Handler handler;
    /**
     * An array of aliases for which we are responsible!
     */
    String[] aliases;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize download queue mgr (pool executor)

        pendingQueue = new LinkedBlockingQueue();
        downloadExecutor = new TrackingThreadPoolExecutor(corePoolSize, maxPoolSize, 5000L, TimeUnit.MILLISECONDS, pendingQueue);
        //here cookie will come and go .. for the scope of a session ONLY ...
        cookies = Collections.synchronizedMap(new HashMap());

        // Built on the main looper, so cookie writes posted from background threads and the
        // ad-ready broadcast both happen on the main thread; unknown message codes are ignored.
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    /* cache cookie of an alias */
                    case 2:
                        // Message 2 carries the Pair built in downloadAd, with the alias first and
                        // the cookie second.
                        Pair p = (Pair) msg.obj;
                        cookies.put(p.first, p.second);
                        break;

                    /* refresh ads */
                    case 3:
                        refreshAds();
                        break;

                    /* ads downloaded for an alias */
                    case 4:
                        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
                        broadcaster.sendBroadcast(new Intent(DefaultManager.ACTION_ZEDO_ANDROID_SDK_AD_READY));
                        break;

                }
            }

        };

        //network change manager
        connectivityReceiver = new ConnectivityReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered here and unregistered in onDestroy; on these two actions the receiver starts
        // a fetch if the network is up.
        registerReceiver(connectivityReceiver, filter);

        /* parse option string into separate aliases */
        aliases = Preferences.getAliases(getApplicationContext()).split(",");

        // do we have proper permissions to access Location APIs
        boolean hasPermissions = ZedoAndroidSdk.isPermissionGranted(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                || ZedoAndroidSdk.isPermissionGranted(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        // Either location permission is enough. The result is saved only when the lookup returns a
        // location, and without permission no location is stored.
        if (hasPermissions) {

            //initial location refresh
            LocationFinder.LocationCallback listener = new LocationFinder.LocationCallback() {

                @Override
                public void onLocationResult(Location location) {
                    if (location != null) {

                        Preferences.saveLocation(getApplicationContext(), location);
                    }
                }

            };

            LocationFinder locationFinder = new LocationFinder();
            locationFinder.requestLocation(this, listener);

        } else {

            Log.e("ZedoAdServingService", "No permission to access location APIs");

        }


    }

    /**
     * Set when the ad server answers with an empty object; while it is set, every AdFetchJob stops
     * before requesting ads. Being static, it outlives one service instance, and only the init
     * action clears it.
     */
    private static volatile boolean emptyResponse = false;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An intent with no action is ignored, and the service is not restarted.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            Log.e("ZedoAdServingService", "Intent found NULL :( ");
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        if (action.equalsIgnoreCase("com.garlalin.androidsdk.cacheexpired")) {
            /*
             * nothing is done here for expired ads
             */
        } else if (action.equalsIgnoreCase(ZedoAndroidSdk.ACTION_ZEDO_SDK_INIT)) {

            // Clearing the flag lets a fresh init fetch again after an earlier empty answer.
            emptyResponse = false;


            // On first init only a fetch is tried, and only with a network. Later inits also
            // resend tracking for ads that were shown but not yet tracked.
            if (Preferences.isFirstInit(this.getApplicationContext())) {

                if (AdDisplayStore.isNetworkConnected(this.getApplicationContext())) {
                    refreshAds();
                }

            } else {

                /* fire downloads */
                startDownloads(aliases);

                /* see any pending reportings ...*/
                AdIndexStore adIndexDao = new AdIndexStore(this.getApplicationContext());

                // Each untracked shown record gets its own AdTrackerJob on the pool, keyed by that
                // record's id.
                List adRecords = adIndexDao.getUntrackedShown();

                if (!adRecords.isEmpty() && AdDisplayStore.isNetworkConnected(this.getApplicationContext())) {

                    for (AdRecord ar : (List<AdRecord>) adRecords) {

                        Runnable job = new AdTrackerJob(getApplicationContext(), ar.getId());
                        downloadExecutor.execute(job);
                    }

                }

            }

        } else if (action.equalsIgnoreCase(DefaultManager.ACTION_ZEDO_ANDROID_SDK_AD_RENDERED)) {

            //ad has been rendered... submit tracking requests!

            long adIndexId = intent.getLongExtra("_id", -1);
            String alias = intent.getStringExtra("alias");

            // The ad index id comes from the _id extra, defaulting to -1. Tracking is sent only
            // when connected, and a fetch is then started as well.
            if (AdDisplayStore.isNetworkConnected(getApplicationContext())) {
                AdTrackerJob adTrackerJob = new AdTrackerJob(getApplicationContext(), adIndexId);

                // The tracking job is skipped once the pool has terminated after onDestroy.
                if (downloadExecutor != null && !downloadExecutor.isTerminated()) {

                    downloadExecutor.execute(adTrackerJob);

                }

                /* fire downloads */
                startDownloads(aliases);

            }
        }


        // the service is not restarted by the system once killed
        return START_NOT_STICKY;

    }

    /**
     * Starts at most one fetch at a time. shutdown lets the executor finish its single job, and
     * isTerminated stays false until that job returns, so calls made during a fetch return at
     * once.
     */
    final void startDownloads(String... map) {

        if (singleThreadExecutor != null && !singleThreadExecutor.isTerminated()) {
            return;
        }

        singleThreadExecutor = Executors.newSingleThreadExecutor();
        singleThreadExecutor.execute(new AdFetchJob(map));

        /* executor terminates once the submitted job is over */
        singleThreadExecutor.shutdown();

    }

    /**
     * Fetches only when connected. The setFirstInitDone call follows right after the fetch is
     * queued, not after it completes.
     */
    final void refreshAds() {

        if (AdDisplayStore.isNetworkConnected(this.getApplicationContext())) {
            startDownloads(aliases);

            //mark init () done!
            Preferences.setFirstInitDone(getApplicationContext(), false);

        }

    }

    /**
     * We will monitor network state changes
     */
    public final class ConnectivityReceiver extends BroadcastReceiver {

        /**
         * Points at the enclosing service so the receiver can reach its handler and its fetch
         * executor.
         */
        private ZedoAdServingService service;

        public ConnectivityReceiver() {
            super();
            service = ZedoAdServingService.this;
        }

        /**
         * In case of change of network state ... we will work upon it!
         */
        @Override
        public void onReceive(Context context, Intent intent) {


            // Nothing happens while disconnected. On first init the refresh goes through handler
            // message 3, so refreshAds runs on the main thread.
            final boolean isConnected = AdDisplayStore.isNetworkConnected(context);

            if (isConnected) {

                // check for first init
                if (Preferences.isFirstInit(context)) {

                    //message reaches to handler will handle the rest!
                    service.handler.sendEmptyMessage(3);

                } else {

                    service.startDownloads(aliases);
                }

            }

        }

    }


    /**
     * Requests one ad for the alias and stores it, returning the HTTP status, or -1 when no status
     * was received. Parse and storage errors are only logged, so a 200 with a malformed body still
     * returns 200 and the caller moves on to its next request.
     */
    private int downloadAd(String alias) {

        int responseCode = -1;

        String url = AdRequestUrlBuilder.buildAdRequestUrl(getApplicationContext(), alias);

        HttpParams myParams = new BasicHttpParams();
        // The connect timeout is 3 seconds and the read timeout is 10 seconds.
        HttpConnectionParams.setConnectionTimeout(myParams, 3000);
        HttpConnectionParams.setSoTimeout(myParams, 10000);

        HttpGet get = new HttpGet();
        get.setHeader("User-Agent", DefaultManager.getZedoUserAgent());

        // The cached cookie is sent only when non-empty, so an alias with no stored cookie is
        // requested without one.
        String cookie = (String) cookies.get(alias);
        if (!TextUtils.isEmpty(cookie)) {
            get.addHeader("Cookie", cookie);
        }

        try {
            URI uri = new URI(url);
            get.setURI(uri);

            HttpClient client = new DefaultHttpClient(myParams);


            HttpResponse response = client.execute(get);

            responseCode = response.getStatusLine().getStatusCode();


            if (responseCode == 200) {

                HttpEntity entity = response.getEntity();
                String responseStr = EntityUtils.toString(entity, "UTF-8");

                // A body of exactly {} means no ad. It sets the shared flag, which blocks later
                // fetches until the next init, but the current AdDownloadJob loop still makes its
                // remaining requests.
                if(!TextUtils.isEmpty(responseStr) && responseStr.equals("{}")){

                    emptyResponse = true;

                }else {

                    //i.e. ad was available!!

                    // parse the response!!
                    JSONObject rootObj = new JSONObject(responseStr);

                    // The id is read as a long and narrowed to int.
                    int creativeId = (int) rootObj.getLong("creativeId");

                    JSONObject trackingDataObj = rootObj.getJSONObject("trackingData");

                    String trackingUrl = trackingDataObj.getString("impressionUrl");

                    // A missing trackingData, impressionUrl, persistantData or cookie throws
                    // JSONException before anything is stored.
                    JSONObject persistentDataObj = rootObj.getJSONObject("persistantData");

                    String cookieStr = persistentDataObj.getString("cookie");

                    //SAVE COOKIE IN MEMORY
                    Message msg = Message.obtain(handler);
                    // The cookie is cached through the handler before the ad content is checked,
                    // so it is kept even when the ad itself is rejected afterwards.
                    msg.what = 2;
                    msg.obj = Pair.create(alias, cookieStr);

                    msg.sendToTarget();

                    AdIndexStore adIndexDao = new AdIndexStore(getApplicationContext());

                    // renderViewToken stays null here, so the trigger stored for this ad carries
                    // only an impression URL and, for banners, a click URL.
                    String renderViewToken = null;
                    String clickUrl = null;

                    JSONObject adContentObj = null;

                    // new ad index for the alias
                    AdRecord adIndex = new AdRecord();

                    adIndex.setAlias(alias);
                    adIndex.setAdId(creativeId);
                    adIndex.setCookie(cookieStr);

                    AdTrigger adTrigger = new AdTrigger();

                    adTrigger.setAdId(creativeId);
                    adTrigger.setRenderViewToken(renderViewToken);
                    adTrigger.setImpressionUrl(trackingUrl);

                    AdMetadata adMetadata = new AdMetadata();

                    adMetadata.setAdId(creativeId);

                    if (rootObj.has("adContent")) {

                        adContentObj = rootObj.getJSONObject("adContent");

                        JSONObject adChildObj = null;
                        String text = null;

                        // stdBanner wins when both kinds are present. Its media is fetched later
                        // by MediaDownloadJob, while html content is stored as a full page right
                        // away.
                        if (adContentObj.has("stdBanner")) {

                            // for STD BANNERS
                            adChildObj = adContentObj.getJSONObject("stdBanner");

                            // media source of the creative
                            text = adChildObj.getString("src");

                            clickUrl = adChildObj.getString("clickUrl");

                            adTrigger.setClickUrl(clickUrl);

                            // create an AD

                            adMetadata.setContent(text);
                            adIndex.setAdType("stdBanner");
                            //we set enabled =  true once download is success
                        } else {

                            // for HTML BANNERS; content with neither kind throws JSONException here
                            // and the ad is skipped
                            adChildObj = adContentObj.getJSONObject("html");

                            //SAVE HTML NOW ITSELF
                            text = adChildObj.getString("html");

                            String zedoMraidJsFull = DefaultManager.getMraidJavaScript();
                            // The MRAID script goes into the HTML_AD template as the first
                            // argument and the ad markup as the second.
                            text = String.format(DefaultManager.HTML_AD, zedoMraidJsFull, text);

                            // create an AD
                            adMetadata.setContent(text);
                            adIndex.setAdType("html");

                        }

                        // Width and height are required for both kinds; if either is missing,
                        // JSONException is thrown and nothing is saved.
                        int adWidth = adChildObj.getInt("width");
                        int adHeight = adChildObj.getInt("height");

                        adMetadata.setWidth(adWidth);
                        adMetadata.setHeight(adHeight);


                    } else {
                        // No ad kind to save or show: skipped like any other malformed answer
                        throw new JSONException("No value for adContent");
                    }

                    adIndex.setTimestamp(System.currentTimeMillis());

                    // The index row is saved first because its id links the trigger row;
                    // AdTrackerJob later finds the trigger by that id.
                    long id = adIndexDao.saveIndex(adIndex);


                    adTrigger.setAdIndexId(id);

                    AdTriggerDao adTriggerDao = new AdTriggerDao(getApplicationContext());
                    adTriggerDao.insert(adTrigger);

                    boolean isConnectedFast = AdDisplayStore.isConnectedToFastNetwork(getApplicationContext());

                    // download media cr for STD Banners
                    if (adIndex.getAdType().equalsIgnoreCase("stdBanner")) {

                        MediaDownloadJob mediaDownloadJob = new MediaDownloadJob(getApplicationContext(), adMetadata);

                        // Since jobs compare by ad id, a banner job already queued or running for
                        // this creative is not started again.
                        if (pendingQueue.contains(mediaDownloadJob)) {
                        } else if (!downloadExecutor.isRunning(mediaDownloadJob)) {

                            // On a fast network the download runs in the background. Otherwise
                            // this thread waits for it to finish, which holds up the whole fetch,
                            // because downloadAd runs on the fetch thread.
                            if(isConnectedFast){

                                downloadExecutor.execute(mediaDownloadJob);

                            }else {

                            /*
                             * In case of poor network, we would prefer a complete download before ANYOTHER Job (analytics)
                             */

                                Future f = downloadExecutor.submit(mediaDownloadJob);

                                try {

                                    // Blocks until the download job ends; a failure inside it
                                    // arrives as ExecutionException and is only logged.
                                    f.get();

                                } catch (InterruptedException e) {
                                    Log.e("ZedoAdServingService", "mediaDownloadJob interrupt received!!");
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                }

                            }


                        } else {
                        }

                    } else {
                        //No media file required ! html code only!!

                        // set ad enabled .. it will be rendered next time!!
                        adMetadata.setDownloaded(true);
                        // HTML ads have no file, so they are marked downloaded with no path and
                        // saved at once.
                        adMetadata.setDownloadedPath(null);
                        adMetadata.setTimestamp(System.currentTimeMillis());

                        AdDisplayStore methodDao = new AdDisplayStore(getApplicationContext());
                        methodDao.saveAd(adMetadata);

                    }

                }

            } else {
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // After an exception this is the status already read, or -1 if the failure came before any
        // response.
        return responseCode;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver from onCreate, then interrupts any running fetch and all pool
        // jobs; queued jobs are dropped.
        this.unregisterReceiver(this.connectivityReceiver);

        if (this.singleThreadExecutor != null) {
            this.singleThreadExecutor.shutdownNow();
        }

        downloadExecutor.shutdownNow();

    }

    /**
     * Works in background and fetches ads for all the given aliases
     */
    final class AdFetchJob implements Runnable {

        // the list of aliases whose ads needs to be cached!
        private String[] aliases = null;

        private ZedoAdServingService service;

        AdFetchJob(String... aliases) {
            super();

            service = ZedoAdServingService.this;
            this.aliases = aliases;

        }

        @Override
        public void run() {


            // Expired records are removed before the quota counts below are taken.
            AdIndexStore adIndexDao = new AdIndexStore(service.getApplicationContext());

            adIndexDao.deleteExpired(System.currentTimeMillis());

            for (String alias : aliases) {
                //update memory cache
                String cookie = adIndexDao.getCookie(alias);
                // Reloads each alias's cookie from the database into memory, replacing any value
                // cached earlier.
                cookies.put(alias, cookie);
            }

            // Stops when offline or after an empty server answer; the cookie reload above has
            // already run.
            if (!AdDisplayStore.isNetworkConnected(service.getApplicationContext()) || emptyResponse) {
                Log.e("ZedoAdServingService", "Can't download ads!");
                Log.e("ZedoAdServingService", "isNetworkAvailable " + AdDisplayStore.isNetworkConnected(service.getApplicationContext()));
                Log.e("ZedoAdServingService", "isEmptyResponseFromAdServer " + emptyResponse);
                return;
            }

            // so network available ... NON EMPTY RESPONSE
            int quotaLimit = 2;
            // A slow network allows up to two ads per alias with a quota of two; a fast network
            // allows up to five with a quota of three.
            int maxNoOfAdsToDownload = 2;

            //determine quota limits again
            boolean isConnectedFast = AdDisplayStore.isConnectedToFastNetwork(service.getApplicationContext());

            if(isConnectedFast){
                quotaLimit = 3;
                maxNoOfAdsToDownload = 5;
            }

            // For each alias, ads to fetch equals the maximum minus the unshown count, and they
            // are fetched only if that is positive and unshown is below the quota. On a fast
            // network, 2 unshown gives 5 − 2 = 3, and 2 < 3 passes; 3 unshown gives 2, but 3 < 3
            // fails, so none are fetched. On a slow network, 1 unshown gives 1.
            for (String aliase : aliases) {
                //works for ONE aliase!

                // check how many ads are already present for it!
                int unshownAdsCount = adIndexDao.countUnshown(aliase);

                //the starting count of ALias as received from DB

                int noOfAdsToBeDownloaded = maxNoOfAdsToDownload - unshownAdsCount;

                //work for quota! if it is in defined quota limits for ONE ALIASE ... proceed!!
                if (noOfAdsToBeDownloaded > 0 && unshownAdsCount < quotaLimit) {

                    // Runs on this fetch thread rather than on a pool, so aliases are served one
                    // after another.
                    AdDownloadJob downloadJob = new AdDownloadJob(aliase, noOfAdsToBeDownloaded);
                    downloadJob.run();
                    // ADTRACKING WILL BE FIRED AFTER AD ACTUALLY RENDERS

                } else {
                }
            }


        }

    }

    /**
     * Downloads up to the given number of ads for one alias, stopping early
     * when the ad server answers 503.
     */
    final class AdDownloadJob implements Runnable {

        private String alias;

        private int count;

        private ZedoAdServingService service;

        public AdDownloadJob(String alias, int noOfDownload) {
            super();

            service = ZedoAdServingService.this;

            this.alias = alias;
            this.count = noOfDownload;

        }

        @Override
        public void run() {

            int responseCode;
            // Makes up to count requests. A 503 ends the loop early, while any other status,
            // including an empty answer or -1, moves on to the next request. Message 4 is sent
            // afterwards in every case, even when no ad was stored.
            for (int i = 0; i < count; i++) {

                responseCode = service.downloadAd(alias);

                if (responseCode == 503) {
                    break;
                }
            }

            /* notify sdk that ads are download now for it ! */
            service.handler.sendEmptyMessage(4);

        }

    }


}
