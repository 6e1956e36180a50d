package com.cyvenia.mintegrate.core.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * LocationHelper requests location updates from the network and GPS
 * providers and reports the last known location through {@link LocationCallback}.
 *
 * This uses LocationListener to receive updates/call back methods
 * {@link android.location.LocationListener}
 *
 */
public class LocationHelper implements LocationListener {
    /**
     * Holds the passed context; only its application context is used for the location service.
     */
    private Context context;
    private LocationCallback callback;
    private LocationManager locationManager = null;
    private boolean gpsEnabled = false;
    private boolean trackingActive = false;
    private final static String LOG_TAG = "LocationUtil";
    private final static long initialDelayMs = 0;
    private final static long updateIntervalMs = 2000L;
    public static final int WAIT_MS = 1000; // one second
    /**
     * Static, so the last location is shared by every instance and still readable after updates
     * stop.
     */
    private static Location lastLocation;

    public LocationHelper(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
        locationManager = (LocationManager) this.context
                .getApplicationContext().getSystemService(
                Context.LOCATION_SERVICE);
        gpsEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Registers for network then GPS updates and reports each provider's last known location at
     * once. Any exception, such as a missing location permission, is printed and the remaining
     * steps are skipped.
     */
    public void startLocationUpdates(boolean retryOnGPSFail) {
        try {
            if (!isGpsEnabled() && retryOnGPSFail) {
                // Only tells the callback to wait; requests still go ahead right away.
                callback.onRetryDelay(WAIT_MS);
            }
            // Try to make use of whatever information we can get with the
            // Network location provider available.
            // Network location provider might not be entirely accurate
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, updateIntervalMs,
                    0, this);
            // locationManager was already used above, so this check never changes the outcome.
            if (locationManager != null) {
                updateLastLocation(locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                if (getLastLocation() != null) {
                    if (callback != null) {
                        callback.onLocationFound(lastLocation);
                    }
                }
            }
            // Register to receive updates from the GPS location provider.
            // GPS provider might not be available in some areas
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, updateIntervalMs,
                    0, this);
            if (locationManager != null) {
                updateLastLocation(locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER));
                if (getLastLocation() != null) {
                    if (callback != null) {
                        callback.onLocationFound(lastLocation);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // With no callback, lastLocation is not updated either.
        if (callback != null) {
            updateLastLocation(location);
            callback.onLocationFound(location);
        }
    }

    /**
     * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * @see android.location.LocationListener#onStatusChanged(java.lang.String,
     * int, android.os.Bundle)
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Sets the current location of the application
     *
     * @param location {@link android.location.Location}
     */
    private void updateLastLocation(Location location) {
        if (location != null) {
            // Null readings never erase a previously found location.
            lastLocation = location;
        }
    }

    /**
     * @return the lastKnownLocation
     */
    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * @return the gpsEnabled
     */
    public boolean isGpsEnabled() {
        if (locationManager != null) {
            // Read again on every call, since the user can turn GPS on or off at any time.
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return gpsEnabled;
    }

    /**
     * Location Callback interface for information related to location.
     *
     */
    public interface LocationCallback {
        void onLocationFound(Location location);

        void onRetryDelay(int millis);
    }
}
