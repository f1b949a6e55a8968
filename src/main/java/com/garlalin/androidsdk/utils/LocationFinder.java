package com.garlalin.androidsdk.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class contains methods to find user's current location
 * 
 *
 */
public final class LocationFinder {

	// Timer to time out location detection if it takes more than 20 seconds
	Timer timer;

	// Instance of LocationManager
	LocationManager locationManager;

	// Whether GPS is enabled
	boolean gpsEnabled = false;

	// Whether Network is enabled
	boolean networkEnabled = false;

	// Instance of LocationCallback class
	LocationCallback callback;

	// {@link android.location.LocationListener LocationListener} to get locations from GPS provider
	LocationListener gpsListener = new LocationListener() {
		// The first fix from either provider wins. Cancelling the timer stops the timeout task
		// from delivering a second result.
		public void onLocationChanged(final Location location) {
			// location found, stop timer
			timer.cancel();

			// fire callback
			callback.onLocationResult(location);

			// stop location updates from both providers (GPS and Network)
			locationManager.removeUpdates(this);
			// Both listeners are removed so later fixes from either provider do not call the
			// callback again.
			locationManager.removeUpdates(networkListener);
		}

		public void onProviderDisabled(final String provider) {
		}

		public void onProviderEnabled(final String provider) {
		}

		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		}
	};

	// {@link android.location.LocationListener LocationListener} to get locations from
	// Network provider
	LocationListener networkListener = new LocationListener() {
		public void onLocationChanged(final Location location) {
			// location found, stop timer
			timer.cancel();

			// fire callback
			callback.onLocationResult(location);

			// stop location updates from both providers (Network and GPS)
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(gpsListener);
		}

		public void onProviderDisabled(final String provider) {
		}

		public void onProviderEnabled(final String provider) {
		}

		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		}
	};

	/**
	 * Method called to start listening to location providers
	 * 
	 * @return - boolean to signify whether location listeners are started or
	 *         not
	 */
	public final boolean requestLocation(final Context context, final LocationCallback callback) {
		this.callback = callback;
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		// exceptions will be thrown if provider is not permitted.
		try {
			// If the check throws, the flag keeps its previous value, which is false on the first
			// request.
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		// give up if neither gps nor network location provider is enabled
		if (!gpsEnabled && !networkEnabled) {
			// No listener or timer is started, so the callback is never called for this request.
			return false;
		}

		if (gpsEnabled) {
			// A minimum time and distance of 0 ask for updates as often as the provider delivers
			// them.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
		}
		if (networkEnabled) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
					networkListener);
		}
		// A request still waiting gives up its timeout, so only this request's result follows.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// The timeout is 20,000 ms, 20 s. Each request makes a new Timer, and the timeout runs on
		// that Timer's thread, not on the listener thread.
		timer.schedule(new LocationTimeoutTask(), 20000);
		return true;
	}

	/**
	 * This class contains the abstract method {@link LocationCallback#onLocationResult(Location)}
	 * to be implemented by the caller to receive results from {@link LocationFinder} instance.
	 * 
	 */
	public abstract static class LocationCallback {
		abstract public void onLocationResult(Location location);
	}

	/**
	 * Subclass of {@link java.util.TimerTask TimerTask} to be initialized
	 * and run by {@link java.util.Timer Timer}. Will be run in case no 
	 * location detected within the specified time
	 *
	 */
	class LocationTimeoutTask extends TimerTask {
		
	    private LocationFinder helper;
	    private Timer ownTimer;
	    
	    LocationTimeoutTask() {
	        helper = LocationFinder.this;
	        ownTimer = helper.timer;
	    }

		@Override
		public final void run() {
			// The timer has no other task, so its thread ends after this one.
			ownTimer.cancel();
			// Live updates stop before falling back to the last known locations.
			helper.locationManager.removeUpdates(gpsListener);
			helper.locationManager.removeUpdates(networkListener);

			Location net_loc = null, gps_loc = null;
			if (helper.gpsEnabled) {
				gps_loc = helper.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (helper.networkEnabled) {
				net_loc = helper.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			// prefer the most recent of the available locations
			if (gps_loc != null && net_loc != null) {
				// The newer fix by getTime() wins. Equal times pick the network fix.
				if (gps_loc.getTime() > net_loc.getTime()) {
					helper.callback.onLocationResult(gps_loc);
				} else {
					helper.callback.onLocationResult(net_loc);
				}
			} else if (gps_loc != null) {
				helper.callback.onLocationResult(gps_loc);
			} else if (net_loc != null) {
				helper.callback.onLocationResult(net_loc);
			} else {
				// Callbacks must handle null when neither provider has a last known location.
				helper.callback.onLocationResult(null);
			}
		}
	}
}
