/*
 * Keeps the latest device location while recording is switched on. recordLocation(true) subscribes
 * to the GPS and network providers on the main looper and seeds the location from each provider's
 * last known fix. recordLocation(false) unsubscribes and forgets the location. Every read and
 * write of the state is synchronized on this object, so getCurrentLocation can be called from any
 * thread.
 */
package com.privenex.selfcamerashot.utils.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import com.privenex.taflib.helpers.LogHelper;

/** Follows the GPS and network providers while recording is on and keeps the latest location for photos and videos. */
public class LocationManager {
    public static String TAG = LocationManager.class.getSimpleName();

    static final long MIN_TIME_MS = 1000;
    /**
     * A minimum distance of 0 means any movement counts. Updates are then limited only by the one
     * second minimum interval.
     */
    static final float MIN_DISTANCE_M = 0;
    static final String[] PROVIDERS = {android.location.LocationManager.GPS_PROVIDER,
            android.location.LocationManager.NETWORK_PROVIDER};

    private final android.location.LocationManager mManager;
    private boolean mRecording;
    private Location mLastLocation;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The callback locks the outer object, the same lock the synchronized public methods
            // use.
            synchronized (LocationManager.this) {
                mLastLocation = location;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationManager(Context context) {
        mManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts or stops following the location; needs the location permission to start. */
    public synchronized void recordLocation(boolean recordLocation) {
        // Asking for the current state again does nothing. If there is no location service,
        // nothing happens and recording stays off.
        if (recordLocation == mRecording || mManager == null) return;
        mRecording = recordLocation;
        if (!recordLocation) {
            mManager.removeUpdates(mListener);
            // The last location is cleared, so a fix from an earlier session is never returned
            // after recording restarts.
            mLastLocation = null;
            return;
        }
        // Each provider is tried on its own. A missing permission (SecurityException) or an
        // unknown provider (IllegalArgumentException) is logged, and the next provider is still
        // tried. mRecording stays true even if both providers fail.
        for (String provider : PROVIDERS) {
            try {
                mManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, mListener, Looper.getMainLooper());
                Location last = mManager.getLastKnownLocation(provider);
                // Seeds the location at once instead of waiting for the first update. The network
                // provider comes second, so its cached fix replaces the GPS one when both exist.
                if (last != null) mListener.onLocationChanged(last);
            } catch (SecurityException | IllegalArgumentException e) {
                LogHelper.log(TAG, "no updates from " + provider + ": " + e);
            }
        }
    }

    public synchronized boolean isEnabled() {
        return mRecording;
    }

    /** The latest location while recording, else null. */
    public synchronized Location getCurrentLocation() {
        // Returns null when recording is off, and also while on when no fix has arrived yet.
        return mRecording ? mLastLocation : null;
    }
}
