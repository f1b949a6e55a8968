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

	private AdMetadata adRecord;

	private Context context;

	public MediaDownloadJob(Context context, AdMetadata adRecord) {
		super();
		this.adRecord = adRecord;
		this.context = context;
	}

	@Override
	public void run() {

		AdDisplayStore adDisplayDao = new AdDisplayStore(context);

		// If the media is already on disk, only its timestamp is refreshed and the record is not
		// rewritten.
		boolean isMediaAlreadyDownloaded = adDisplayDao.isDownloaded(adRecord.getAdId(), adRecord.getText());

		if (isMediaAlreadyDownloaded) {

			adDisplayDao.refreshTimestamp(adRecord.getAdId());

		} else {

			// download the media from the source
			String mediaFileName = AdDisplayStore.extractFileName(adRecord.getText());
			// this would lead filename to be a combination adId_ACTUALFile.jpg
			// to avoid duplicates
			String uniqueMediaName = adRecord.getAdId() + "_" + mediaFileName;

			new StringBuilder("Downloading now ").append(uniqueMediaName);

			boolean downloadSuccess = false;

			try {

				downloadSuccess = AdDisplayStore.downloadFile(adRecord.getText(), uniqueMediaName,
						DefaultManager.MEDIA_STORAGE_PATH, 4096);

				if (downloadSuccess) {
					adRecord.setEnabled(true);
					adRecord.setUrl(DefaultManager.MEDIA_STORAGE_PATH + File.separator + uniqueMediaName);
				} else {
					adRecord.setEnabled(false);
					adRecord.setUrl(null);
				}

			} catch (InterruptedException e) {

				// An interrupted download is stored disabled with no url.
				Log.e("MediaDownloadJob", "Download interrupted!! Download failed " + uniqueMediaName);

                adRecord.setEnabled(false);
                adRecord.setUrl(null);
                adRecord.setTimestamp(System.currentTimeMillis());

                adDisplayDao.saveAd(adRecord);

			}

			adRecord.setTimestamp(System.currentTimeMillis());

			adDisplayDao.saveAd(adRecord);

		}

	}

	/**
	 * Two jobs are equal when their ad id matches, so a queued or running job for the same ad
	 * counts as a duplicate.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null || !(o instanceof MediaDownloadJob)) {
			return false;
		}

		MediaDownloadJob job = (MediaDownloadJob) o;

		if (adRecord.getAdId() == job.adRecord.getAdId()) {

			return true;
		}

		return false;
	}

}
