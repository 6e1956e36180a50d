/*
 * Delivers location fixes to a LocationCallback. startUpdates subscribes this listener to the
 * network provider and then the GPS provider, and after each subscription reports that provider's
 * cached fix if one is stored. Later fixes arrive through onLocationChanged. The newest non-null
 * fix is kept in a static field, so every instance shares it and getLastLocation reads it without
 * an instance. stopUpdates unsubscribes this listener from both providers in one call.
 */
package com.cyvenia.mintegrate.sdk.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationTracker implements LocationListener {

    /**
     * Static, and setLastLocation never sets it back to null, so a fix stored by an earlier
     * instance stays until a newer one replaces it.
     */
    private static Location lastLocation = null;
    private LocationCallback callback;
    private Context context;

    private LocationManager locationManager = null;
    private boolean gpsEnabled = false;
    private boolean started = false;

    private static final String TAG = "LocationUtil";
    private static final long MIN_TIME_MS = 0;
    private static final long UPDATE_INTERVAL_MS = 2000;
    public static final int RETRY_DELAY_MS = 1000;

    public LocationTracker(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;

        locationManager = (LocationManager) this.context
                .getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        gpsEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void stopUpdates() {

        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    public void startUpdates(boolean needsDelay) {
        try {
            // Notify the callback when GPS is disabled
            if (!isGpsEnabled()) {
                // A disabled GPS provider triggers onRetryDelay only when the caller asks for it,
                // and the method still goes on to subscribe both providers.
                if (needsDelay) {
                    callback.onRetryDelay(RETRY_DELAY_MS);
                }
            }

            // First try getting location Quickly
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL_MS,
                    MIN_TIME_MS, this);

            // Try to get the last Network location if available
            if (locationManager != null) {
                // The request above uses 2000 ms as the minimum interval and 0 as the minimum
                // distance in metres. setLastLocation ignores a null cached fix, so the check
                // below can still find and report a fix stored earlier.
                setLastLocation(locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

                // report to user if location arrived
                if (getLastLocation() != null && callback != null) {
                    callback.onLocation(lastLocation);
                }
            }

            // request also GPS for better accuracy
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS,
                    MIN_TIME_MS, this);

            // try to get the last GPS location if available
            if (locationManager != null) {
                setLastLocation(locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER));

                // report to user if location arrived
                if (getLastLocation() != null && callback != null) {
                    // onLocation can fire twice in one call, once per provider, and a non-null GPS
                    // cache replaces the network fix as the stored one.
                    callback.onLocation(lastLocation);
                }
            }

        } catch (Exception ex) {
            // Any exception, including a SecurityException when location permission is missing, is
            // printed and swallowed, so the caller is not told that the subscriptions stopped
            // partway.
            ex.printStackTrace();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onLocationChanged(Location loc) {
        // A fix is stored only when a callback is set.
        if (callback != null) {
            setLastLocation(loc);
            callback.onLocation(loc);
        }
    }

    private void setLastLocation(Location loc) {
        if (loc != null) {
            lastLocation = loc;
        }
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Re-reads the provider state on each call and updates the cached flag. The constructor's
     * value is returned only when there is no LocationManager.
     */
    public boolean isGpsEnabled() {
        if (locationManager != null) {
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        return gpsEnabled;
    }

    public interface LocationCallback {
        void onLocation(Location location);

        void onRetryDelay(int delayMs);
    }
}
