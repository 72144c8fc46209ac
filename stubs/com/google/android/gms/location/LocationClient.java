// Stand-in for Google Play Services' LocationClient (fused location) that hands on to Android's
// LocationManager: connect() connects on the main thread (onConnected), or fails (onConnectionFailed)
// on a device with no location service; getLastLocation() is the newest last known location of the
// enabled providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {

	private final Context mContext;
	private final ConnectionCallbacks mConnectionCallbacks;
	private final OnConnectionFailedListener mConnectionFailedListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private LocationManager mLocationManager;

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		mContext = context;
		mConnectionCallbacks = connectionCallbacks;
		mConnectionFailedListener = connectionFailedListener;
	}

	@Override
	public void connect() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Needs only Android's location service; the library's client fails to connect on
				// a device without Google Play services.
				LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
				if (locationManager == null) {
					mConnectionFailedListener.onConnectionFailed(new ConnectionResult());
					return;
				}
				mLocationManager = locationManager;
				mConnectionCallbacks.onConnected(null);
			}
		});
	}

	@Override
	public void disconnect() {
		mHandler.removeCallbacksAndMessages(null);
		mLocationManager = null;
	}

	@Override
	public boolean isConnected() {
		return mLocationManager != null;
	}

	/** The newest last known location of the enabled providers, or null when there is none. */
	public Location getLastLocation() {
		if (mLocationManager == null) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		}
		Location lastLocation = null;
		for (String provider : mLocationManager.getProviders(true)) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
				lastLocation = location;
			}
		}
		return lastLocation;
	}
}
