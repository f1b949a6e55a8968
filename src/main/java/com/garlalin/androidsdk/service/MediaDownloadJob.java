/*
 * Downloads one ad's media file into the media storage folder and records the result in the
 * display store. If that media is already stored for the ad, it only refreshes the stored
 * timestamp instead. The service's download pool runs these jobs. Equality by ad id lets the
 * pool's queue and running-task checks notice a second job for the same ad.
 */
package com.garlalin.androidsdk.service;

import android.content.Context;
import android.util.Log;

import com.garlalin.androidsdk.database.AdDisplayStore;
import com.garlalin.androidsdk.model.AdMetadata;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.io.File;

/**
 * Implements the job of downloading a media file. NO RETRIES.
 */
final class MediaDownloadJob implements Runnable {

	private AdMetadata adMetadata;

	private Context context;

	public MediaDownloadJob(Context context, AdMetadata adMetadata) {
		super();
		this.adMetadata = adMetadata;
		this.context = context;
	}

	@Override
	public void run() {

		AdDisplayStore adDisplayDao = new AdDisplayStore(context);

		boolean isMediaAlreadyDownloaded = adDisplayDao.isDownloaded(adMetadata.getAdId(), adMetadata.getContent());

		if (isMediaAlreadyDownloaded) {

			adDisplayDao.refreshTimestamp(adMetadata.getAdId());

		} else {

			// download the media from the source
			String mediaFileName = AdDisplayStore.extractFileName(adMetadata.getContent());
			// this would lead filename to be a combination adId_ACTUALFile.jpg
			// to avoid duplicates
			String uniqueMediaName = adMetadata.getAdId() + "_" + mediaFileName;

			boolean downloadSuccess = false;

			try {

				// A false result still ends in a save, with downloaded set to false and a null
				// path, so the ad's row is written whether or not the file arrived.
				downloadSuccess = AdDisplayStore.downloadFile(adMetadata.getContent(), uniqueMediaName,
						DefaultManager.MEDIA_STORAGE_PATH, 4096);

				if (downloadSuccess) {
					adMetadata.setDownloaded(true);
					adMetadata.setDownloadedPath(DefaultManager.MEDIA_STORAGE_PATH + File.separator + uniqueMediaName);
				} else {
					adMetadata.setDownloaded(false);
					adMetadata.setDownloadedPath(null);
				}

			} catch (InterruptedException e) {

				Log.e("MediaDownloadJob", "Download interrupted!! Download failed " + uniqueMediaName);

                adMetadata.setDownloaded(false);
                adMetadata.setDownloadedPath(null);
                adMetadata.setTimestamp(System.currentTimeMillis());

                adDisplayDao.saveAd(adMetadata);

			}

			// Reached after both success and failure, so the stored timestamp is always the time
			// of this attempt.
			adMetadata.setTimestamp(System.currentTimeMillis());

			adDisplayDao.saveAd(adMetadata);

		}

	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null || !(o instanceof MediaDownloadJob)) {
			return false;
		}

		MediaDownloadJob job = (MediaDownloadJob) o;

		// Two jobs are equal when their ads share an id, whatever their content, so a queued or
		// running job for an ad hides any new job for the same ad.
		if (adMetadata.getAdId() == job.adMetadata.getAdId()) {

			return true;
		}

		return false;
	}

}
