/*
 * Keeps one ad_display row per ad id, recording each ad's media file name, download state, local
 * path, size and a timestamp in dtc, in the database opened through the DatabaseHelper singleton.
 * The same class also holds static helpers used around ad display: view animations, screen
 * metrics, a firmware build string, HTTP downloads of bitmaps and resumable files, and network
 * checks. deleteExpiredMedia ties the two halves together: it reads every row through getAllAds,
 * deletes each downloaded file whose dtc is more than a day old, and then removes only the rows
 * whose files were actually deleted. refreshTimestamp resets dtc to now, which pushes that
 * clean-up back by a full day.
 */
package com.garlalin.androidsdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.garlalin.androidsdk.database2.DatabaseHelper;
import com.garlalin.androidsdk.model.AdMetadata;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Database operations on the ad_display table, plus download, animation and network helpers
 * 
 */

public class AdDisplayStore {
    /**
     * Writable handle shared through the DatabaseHelper singleton; deleteExpiredMedia reaches into
     * this field on its own temporary instance to run a bulk delete.
     */
    private SQLiteDatabase database;

    public AdDisplayStore(Context context) {
        database = DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * The result means different things on each path: an update returns the number of rows
     * changed, while an insert returns the new row id, or -1 if the insert fails.
     */
    public final long saveAd(AdMetadata ad) {
        // The existence check and the write are separate statements with no transaction around
        // them, so this method alone keeps ad_id unique only while callers don't save the same id
        // at the same time.
        if (hasAd(ad.getAdId())) {
            return database.update("ad_display", AdDisplayStore.toContentValues(ad),
                    "ad_id = ?", new String[] {
                        String.valueOf(ad.getAdId())
                    });
        }
        else {
            return database.insert("ad_display", null, AdDisplayStore.toContentValues(ad));
        }
    }

    /**
     * Returns null when no row has this id; if several rows did match, only the first is mapped.
     */
    public final AdMetadata getAd(long adId) {
        Cursor cursor = null;
        AdMetadata ad = null;

        try {
            cursor = database.rawQuery("SELECT * FROM ad_display WHERE ad_id = ?",
                    new String[] {
                        String.valueOf(adId)
                    });
            if (cursor.moveToFirst()) {
                ad = AdDisplayStore.cursorToAd(cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ad;
    }

    /**
     * Returns a raw List of AdMetadata, one per row, in whatever order SQLite returns them.
     */
    public final List getAllAds() {
        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT * FROM ad_display", null);
            if (cursor.moveToFirst()) {
                List ads = new ArrayList();
                do {
                    ads.add(AdDisplayStore.cursorToAd(cursor));
                }
                while (cursor.moveToNext());
                return ads;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // On an empty table the shared immutable empty list comes back, so a caller that adds to
        // the result gets UnsupportedOperationException.
        return Collections.emptyList();
    }

    /**
     * Only dtc is overwritten, with the current wall-clock time; an unknown id changes no rows.
     */
    public final void refreshTimestamp(int adId) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("dtc", System.currentTimeMillis());
        database.update("ad_display", contentvalues, "ad_id = ?", new String[] {
            String.valueOf(adId)
        });
    }

    private boolean hasAd(int adId) {
        boolean flag = false;
        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT ad_id FROM ad_display WHERE ad_id = ?", new String[] {
                String.valueOf(adId)
            });
            flag = cursor.moveToFirst();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return flag;
    }

    /**
     * Both the ad id and the stored content name must match; false comes back when there is no
     * such row as well as when the flag is 0.
     */
    public final boolean isDownloaded(int adId, String fileName) {
        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT is_downloaded FROM ad_display WHERE ad_id = ? AND content = ?",
                    new String[] {
                            String.valueOf(adId), fileName
                    });
            if (cursor.moveToFirst()) {
                return readBoolean(cursor, "is_downloaded");
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Columns are found by name, so the cursor must carry every listed column, as the SELECT *
     * queries here do; a missing column gives index -1 and the getter fails.
     */
    private static AdMetadata cursorToAd(Cursor cursor) {
        AdMetadata ad = new AdMetadata();
        ad.setAdId(cursor.getInt(cursor.getColumnIndex("ad_id")));
        ad.setContent(cursor.getString(cursor.getColumnIndex("content")));
        ad.setDownloaded(readBoolean(cursor, "is_downloaded"));
        ad.setDownloadedPath(cursor.getString(cursor.getColumnIndex("downloaded_path")));
        ad.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
        ad.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
        ad.setDimension(cursor.getString(cursor.getColumnIndex("dim")));
        ad.setTimestamp(cursor.getLong(cursor.getColumnIndex("dtc")));

        return ad;
    }

    /**
     * Only a stored 1 counts as true; 0, any other number and NULL (read as 0) give false.
     * Booleans written through ContentValues are stored as 1 or 0.
     */
    private static boolean readBoolean(Cursor cursor, String columnName) {
        int value = cursor.getInt(cursor.getColumnIndex(columnName));

        return value == 1;
    }

    /**
     * Column pairing must stay in step with cursorToAd.
     */
    private static ContentValues toContentValues(AdMetadata ad) {
        ContentValues values = new ContentValues();
        // ad_id is written on update too, so it rewrites the key with the value it already has.
        values.put("ad_id", ad.getAdId());
        values.put("content", ad.getContent());
        values.put("is_downloaded", ad.isDownloaded());
        values.put("downloaded_path", ad.getDownloadedPath());
        values.put("width", ad.getWidth());
        values.put("height", ad.getHeight());
        values.put("dim", ad.getDimension());
        values.put("dtc", ad.getTimestamp());

        return values;
    }

    /**
     * Width stays at full scale while height grows from 0 to full over 700 ms around the default
     * pivot at the view's top-left, so the view unrolls downward. No fill-after is set, so the end
     * state is not held once the animation finishes.
     */
    public static Animation createScaleVerticalAnimation() {

        Animation animation = new ScaleAnimation(1.0F, 1.0F, 0.0F, 1.0F);
        animation.setDuration(700L);

        return animation;
    }

    public static Animation createZoomInAnimation() {

        // Scales both axes from half to full size over 700 ms. The pivot type 1 is relative to the
        // view itself, so the pivot is at half the width and the full height, which makes the view
        // grow out of its bottom-centre.
        Animation animation = new ScaleAnimation(0.5F, 1.0F, 0.5F, 1.0F, 1, 0.5F, 1, 1.0F);
        animation.setDuration(700L);

        return animation;
    }

    public static Animation createSlideUpAnimation(float targetHeight) {
        // Starts targetHeight pixels below its final place (y grows downward) and moves up into
        // place; fill-after keeps the final position.
        TranslateAnimation translatevertical = new TranslateAnimation(0.0F, 0.0F, targetHeight, 0.0F);
        translatevertical.setDuration(700);
        translatevertical.setFillAfter(true);

        return translatevertical;
    }

    public static Animation createSlideDownAnimation(float targetHeight) {
        // The negated height starts the view above its place, so it slides down into position.
        TranslateAnimation translategoingdown = new TranslateAnimation(0.0F, 0.0F, -targetHeight, 0.0F);
        translategoingdown.setDuration(700);
        translategoingdown.setFillAfter(true);

        return translategoingdown;
    }

    public static Animation createFadeInAnimation() {
        // Opacity goes from 0 to 1 over 1000 ms; the accelerating interpolator makes it change
        // slowly at first and fastest at the end.
        Animation fade = new AlphaAnimation(0.0F, 1.0F);
        fade.setInterpolator(new AccelerateInterpolator());
        fade.setDuration(1000);
        fade.setFillAfter(true);

        return fade;
    }

    public static void deleteExpiredMedia(Context context) {
        // A temporary instance is created only to reach the table; it shares the same database
        // handle.
        AdDisplayStore adDisplayDao = new AdDisplayStore(context);
        List currentAds = adDisplayDao.getAllAds();
        // Comma-joined ids of the files deleted in this pass; it stays null while nothing has been
        // deleted.
        String list = null;

        if (!currentAds.isEmpty()) {
            for (Iterator iterator = currentAds.iterator(); iterator.hasNext(); ) {
                AdMetadata ad = (AdMetadata) iterator.next();

                // Rows that are not downloaded, or that have no path, are left alone entirely.
                if ((ad.isDownloaded() && (!TextUtils.isEmpty(ad.getDownloadedPath())))) {
                    File targetFile = new File(ad.getDownloadedPath());
                    long millis = ad.getTimestamp();

                    // Check if file is more than 24 hours old
                    if ((millis + DefaultManager.ONE_DAY_IN_MILLIS < System.currentTimeMillis())) {
                        // If delete fails, for example because the file is already gone, the id is
                        // not recorded, so its row is kept and checked again on the next call.
                        boolean deleted = targetFile.delete();

                        if (deleted) {
                            if (TextUtils.isEmpty(list)) {
                                list = String.valueOf(ad.getAdId());
                            }
                            else {
                                list += "," + ad.getAdId();
                            }
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(list)) {
                // Builds one "?" per id from the joined string; with three ids, two NUL characters
                // each become "?," and a final "?" is added, giving "?,?,?". The ids are bound as
                // arguments rather than placed in the SQL text.
                String[] ids = list.split(",");
                // one "?" placeholder per deleted id
                adDisplayDao.database.delete("ad_display",
                        "ad_id IN (" + new String(new char[ids.length - 1]).replace("\0", "?,") + "?)", ids);
            }
        }
    }

    /**
     * Width in physical pixels for the current display metrics, which may change with orientation.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // DENSITY_DEFAULT is 160 dpi, so the scale is densityDpi / 160; for example, 10 dp at 480
        // dpi gives 10 * 3.0 = 30 px, rounded to the nearest integer.
        int px = Math.round(dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Return the build id from the firmware fingerprint, "N/A" when there is none or "Err" when it cannot be parsed
     * 
     * @return resulting string
     */
    public static String getFirmwareBuild() {
        String result = "N/A";
        String fingerPrint = Build.FINGERPRINT;
        try {
            if (!TextUtils.isEmpty(fingerPrint)) {
                // Takes the text between the first and second ':' and then its second
                // '/'-separated field; for "a/b/c:X/Y/Z:t/k" that is "Y". When the fingerprint has
                // too few separators, the array index fails and the catch turns the result into
                // "Err".
                String[] parts = fingerPrint.split(":");
                fingerPrint = parts[1];
                parts = fingerPrint.split("/");
                result = parts[1];
            }
        }
        catch (Exception e) {
            result = "Err";
        }
        return result;
    }

    /**
     * Returns null when the response is not 200 or the body cannot be decoded. An IOException is
     * rethrown to the caller.
     */
    public static Bitmap downloadBitmap(String imageUrl) throws IOException {
        // The connection is opened and read here but never disconnected.
        Bitmap bmp = null;
        HttpURLConnection connection = null;
        InputStream stream = null;
        URL url = null;
        try {
            url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "image/*");
            connection.setRequestProperty("User-Agent", DefaultManager.getZedoUserAgent());
            // Any status other than 200, including redirects that are not followed, leaves bmp
            // null with no exception.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                stream = connection.getInputStream();
                try {
                    // decodeStream returns null when the bytes are not an image it can decode; the
                    // stream is closed in either case.
                    bmp = BitmapFactory.decodeStream(stream);
                }
                finally {
                    stream.close();
                }
            }
        }
        catch (IOException e) {
            // Throws the same IOException object, unwrapped, even though it is declared.
            throw sneakyThrow(e);
        }

        return bmp;
    }

    /**
     * Resumes an earlier download: if the target file exists, only the bytes past its current
     * length are requested and then appended. Returns true after copying a 200 or 206 body.
     * Returns false on any other status or on a caught I/O or URL error. An interrupt between
     * chunks is rethrown to the caller.
     */
    public static boolean downloadFile(String remotePath, String fileName, String targetLocation, int mTimeOut) throws InterruptedException {
        int downloadedSize;
        FileOutputStream outStream = null;
        BufferedInputStream inStream = null;
        BufferedOutputStream bos = null;
        HttpURLConnection conn = null;
        URL url = null;
        final int BUFFER_SIZE = 4096;
        // The path is built from the name given by the caller; it is rebuilt further down only
        // when that name is null.
        String filePath = targetLocation + File.separator + fileName;
        try {
            url = new URL(remotePath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", DefaultManager.getZedoUserAgent());
            File downloadedFile = new File(filePath);
            downloadedSize = 0;
            // An existing file is treated as a partial download: with 1000 bytes on disk the
            // request asks for "bytes=1000-", and the length is also kept, cast to int, to choose
            // between appending and overwriting.
            if (downloadedFile.exists()) {
                downloadedSize = (int) downloadedFile.length();
                conn.setRequestProperty("Range", "bytes=" + downloadedFile.length() + "-");
            }
            else {
                conn.setRequestProperty("Range", "bytes=0-");
            }
            conn.setDoInput(true);
            int responseCode = conn.getResponseCode();

            // Server will return 206 for PARTIAL content or 200 for entire
            // content
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {

                // With no name given, the name comes from Content-Disposition when that header
                // exists, and from the last URL segment otherwise.
                if (fileName == null) {
                    String disposition = conn.getHeaderField("Content-Disposition");
                    String contentType = conn.getContentType();
                    int contentLength = conn.getContentLength();

                    if (disposition != null) {
                        // extracts file name from header field
                        int index = disposition.indexOf("filename=");
                        if (index > 0) {
                            // The +10 skips the 9 characters of "filename=" plus the opening
                            // quote, and length-1 drops the closing quote; for attachment;
                            // filename="a.png" this gives a.png. The name is taken only when
                            // "filename=" does not start the header value, and is left null when
                            // that text is absent.
                            fileName = disposition.substring(index + 10, disposition.length() - 1);
                        }
                    }
                    else {
                        // extracts file name from URL
                        fileName = extractFileName(remotePath);
                    }
                    System.out.println("Content-Type = " + contentType);
                    System.out.println("Content-Disposition = " + disposition);
                    System.out.println("Content-Length = " + contentLength);
                    System.out.println("fileName = " + fileName);
                    filePath = targetLocation + File.separator + fileName;
                }

                // opens input stream from the HTTP connection
                inStream = new BufferedInputStream(conn.getInputStream());

                // opens an output stream to save into file; a 200 answer is the whole file, so it
                // replaces the partial one
                if (downloadedSize == 0 || responseCode == HttpURLConnection.HTTP_OK) {
                    // Opening without append truncates the file, so a full 200 body replaces any
                    // bytes left from an earlier attempt.
                    outStream = new FileOutputStream(filePath);
                }
                else {
                    // Appends only for a 206 answer to a request that asked for bytes past
                    // existing data.
                    outStream = new FileOutputStream(filePath, true);
                }
                bos = new BufferedOutputStream(outStream, BUFFER_SIZE);
                int bytesRead = -1;
                byte[] buffer = new byte[BUFFER_SIZE];
                // The interrupt check comes after a read, so the chunk just read is dropped and
                // the file ends at the last chunk written; a later call resumes from there.
                while ((bytesRead = inStream.read(buffer, 0, BUFFER_SIZE)) >= 0) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    bos.write(buffer, 0, bytesRead);
                }
                // The finally block still runs after this return, so the buffered bytes are
                // written out when bos is closed.
                return true;
            }
            else {
                Log.e("DownloadHelper", "No file to download. Server replied HTTP code: " + responseCode);
                return false;
            }
        }
        catch (MalformedURLException e) {
            // A bad URL, a file that cannot be opened and network errors are all logged here and
            // fall through to return false.
            e.printStackTrace();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
        finally {
            if (inStream != null) {
                try {
                    inStream.close();
                }
                catch (IOException exCloseInputStream) {
                    exCloseInputStream.printStackTrace();
                }
            }
            if (outStream != null) {
                try {
                    // Flushing the raw stream does not push bytes still held in bos; closing bos
                    // below does that and also closes outStream.
                    outStream.flush();
                }
                catch (IOException exFlushOutputStream) {
                    exFlushOutputStream.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                }
                catch (IOException exCloseOutputStream) {
                    exCloseOutputStream.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return false;
    }

    /**
     * Extracts file name from a URL
     * 
     * @param fileURL HTTP URL of the file to be downloaded
     */
    public static String extractFileName(String fileURL) {
        String fileName = fileURL.substring(fileURL.lastIndexOf('/') + 1, fileURL.length());
        return fileName;
    }

    public static NetworkInfo getActiveNetworkInfo(Context c) {
        ConnectivityManager connectivity = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The platform returns null when no network is active, so callers must check for null.
        return connectivity.getActiveNetworkInfo();
    }

    /**
     * Check if there is any connectivity
     * 
     * @param context The context in which the call is made
     * @return true if there are any connection, otherwise false.
     */
    public static boolean isNetworkConnected(Context context) {
        final NetworkInfo netInfo = getActiveNetworkInfo(context);
        // Requires an active network that is actually connected; a network that is still
        // connecting counts as not connected.
        if ((netInfo != null) && netInfo.isConnected()) {
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isConnectedToFastNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if ((activeNetwork != null) && activeNetwork.isConnected()) {
            int transportType = activeNetwork.getType();
            // Read before the transport is checked, so it is queried even on Wi-Fi, where the
            // value is not used.
            int networkType = tm.getNetworkType();
            // Any connected Wi-Fi counts as fast, whatever its speed.
            if (transportType == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
            else if (transportType == ConnectivityManager.TYPE_MOBILE) {
                // Mobile data counts as fast only on 3G or newer technologies
                int networkClass = 0;
                // Class 1 covers the EVDO variants, EHRPD, HSDPA, HSUPA, HSPA, HSPA+, UMTS and
                // LTE; GPRS, EDGE, CDMA, 1xRTT, iDEN and any type not listed, including unknown,
                // stay at 0.
                switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    networkClass = 0;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    networkClass = 0;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkClass = 0;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    networkClass = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    networkClass = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    networkClass = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    networkClass = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkClass = 0;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    networkClass = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    networkClass = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkClass = 1; // 15
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    networkClass = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkClass = 0;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkClass = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkClass = 1;
                    break;
                default:
                    networkClass = 0;
                    break;
                }
                return networkClass != 0;
            }
            else {
                // Connected transports other than Wi-Fi and mobile, such as Ethernet, are reported
                // as not fast.
                return false;
            }
        }
        return false;
    }

    /**
     * 
     * Return the network operator name
     * 
     * @param context Context the context
     * @return the operator name, or null when there is no telephony service
     */
    public static String getCarrierName(Context context) {

        TelephonyManager manager = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));

        if (manager == null) {
            return null;
        }

        return manager.getNetworkOperatorName();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the compiler does not require the
        // checked exception to be declared; the RuntimeException return type lets callers write
        // "throw sneakyThrow(e)" so that the compiler sees the path end, although nothing is ever
        // returned.
        throw (T) thrown;
    }
}
