package com.garlalin.androidsdk.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garlalin.androidsdk.database.AdIndexStore;
import com.garlalin.androidsdk.database.AdTriggerDao;
import com.garlalin.androidsdk.model.AdTrigger;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This works for ONE adIndexId i.e. ONE advertisement ONLY.
 * It tracks the trigger urls and ON SUCCESS deletes them from db.
 */
public final class AdTrackerJob implements Runnable {

	private long adIndexPkId;

	private Context context;

	public AdTrackerJob(Context ctx, long adIndexPkId) {
		super();
		this.adIndexPkId = adIndexPkId;
		this.context = ctx;
	}

	@Override
	public void run() {

		AdTriggerDao adTriggerDao = new AdTriggerDao(context);
		AdTrigger adTrigger = adTriggerDao.findByIndexId(adIndexPkId);

		// Either no trigger was saved for this index or a successful run already deleted it.
		if (adTrigger == null) {
			Log.e("AdTrackerJob", "adTriggerModel found NULL!! Returning NOW!");
			return;
		}

		boolean success = false;

		String impressionUrl = adTrigger.getImpressionUrl();

		if (!TextUtils.isEmpty(impressionUrl)) {

			try {
				int responseCode = sendTrackingRequest(impressionUrl);

				// 494 or any 2xx counts as delivered. Any other code keeps the trigger for the retry
				// on the next init.
				if (responseCode == 494 || responseCode / 100 == 2) {
					success = true;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			success = true;
		}

		// A failed render-view request overwrites the impression result. An empty token or an
		// answer other than 494 or 2xx here leaves the impression's result standing.
		String renderViewToken = adTrigger.getRenderViewToken();
		if (!TextUtils.isEmpty(renderViewToken)) {

			try {
				int responseCode = sendTrackingRequest(renderViewToken);

				if (responseCode == 494 || responseCode / 100 == 2) {
					// successful posting of tracking data for the index
					success = true;
				}

			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}

		}

		// this follows ONLY in case of SUCCESS RECORDING
		if (success) {

			AdIndexStore adIndexDao = new AdIndexStore(context);
			adIndexDao.markTracked(adIndexPkId);

			adTriggerDao.deleteByIndexId(adTrigger.getAdIndexId());

		}

	}

	private static int sendTrackingRequest(String trackingUrl) throws IOException {

		URL url = new URL(trackingUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setRequestProperty("User-Agent", DefaultManager.getZedoUserAgent());
		conn.setRequestProperty("Accept", "*/*");

		// Only the status is read; the response body is ignored.
		return conn.getResponseCode();
	}

}
