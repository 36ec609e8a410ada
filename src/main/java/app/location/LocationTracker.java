package app.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

/**
 * "Record GPS position" setting (Other settings). When enabled, the device position is followed
 * through the platform LocationManager and the last fix is kept in the default preferences
 * (last_latitude, last_longitude, last_location_time); reset forgets the kept position.
 * Without the location permission nothing is recorded.
 */
public class LocationTracker {

    private static final String PREF_ENABLED = "record_gps";
    private static final String PREF_LATITUDE = "last_latitude";
    private static final String PREF_LONGITUDE = "last_longitude";
    private static final String PREF_TIME = "last_location_time";

    private static final long MIN_TIME_MS = 5 * 60 * 1000;
    private static final float MIN_DISTANCE_M = 50;

    private static LocationListener listener = null;

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(PantheonRAApplication.getContext());
    }

    public static boolean isEnabled() {
        return prefs().getBoolean(PREF_ENABLED, false);
    }

    public static void enable() {
        prefs().edit().putBoolean(PREF_ENABLED, true).apply();
        start();
    }

    public static void disable() {
        prefs().edit().putBoolean(PREF_ENABLED, false).apply();
        stop();
    }

    /**
     * Forgets the recorded position; a running tracker records the next fix again.
     */
    public static void reset(Activity activity) {
        Context context = activity != null ? activity : PantheonRAApplication.getContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(PREF_LATITUDE).remove(PREF_LONGITUDE).remove(PREF_TIME).apply();
    }

    private static synchronized void start() {
        if (listener != null)
            return;
        Context context = PantheonRAApplication.getContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.warn("LocationTracker", "no location permission, position is not recorded");
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
            return;
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                prefs().edit()
                        .putString(PREF_LATITUDE, String.valueOf(location.getLatitude()))
                        .putString(PREF_LONGITUDE, String.valueOf(location.getLongitude()))
                        .putLong(PREF_TIME, location.getTime())
                        .apply();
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
        try {
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.warnWithThrowable("LocationTracker", "location updates refused", e);
            listener = null;
        }
    }

    private static synchronized void stop() {
        if (listener == null)
            return;
        LocationManager manager = (LocationManager) PantheonRAApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager != null)
            manager.removeUpdates(listener);
        listener = null;
    }
}
