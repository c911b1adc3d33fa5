/*
 * Finds the device position from the network or GPS provider and can ask the user to switch
 * location settings on. The constructor casts its context to Activity before calling getLocation,
 * so it must be given an Activity. getLocation reads whether each provider is enabled. It then
 * either requests permission or registers locationListener, and stores the last known fix in
 * lastLocation, latitude and longitude. requestLocationSettings works on its own and hands its
 * asynchronous result to LocationSettingsCallback, together with the caller's context and request
 * code.
 */
package maha;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

public class LocationTracker extends Service{

    public Context mContext;
    public Activity activity;
    // Flag for GPS status
    public boolean gpsEnabled = false;
    // Flag for network status
    public boolean networkEnabled = false;
    // Flag for location availability
    public boolean locationAvailable = false;
    // Location
    public Location lastLocation; // Location
    public double latitude; // Latitude
    public double longitude; // Longitude
    public LocationManager locationManager;
    /**
     * Given this tracker instance; the same listener is registered with each provider that
     * getLocation subscribes to.
     */
    public final LocationListener locationListener = new LocationChangeListener(this);
    /**
     * Checks settings for a high-accuracy request with a 10000 ms interval and a 5000 ms fastest
     * interval. setAlwaysShow(true) asks for the settings prompt to be shown.
     * REQUEST_FOR_LOCATION_PROVIDER is only passed on to the callback.
     */
    public void requestLocationSettings(final Context context, final int REQUEST_FOR_LOCATION_PROVIDER) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new LocationSettingsCallback(this, context, REQUEST_FOR_LOCATION_PROVIDER));
    }
    public LocationTracker(final Context context) {
        this.mContext = context;
        this.activity = (Activity) context;
        getLocation();
    }
    /**
     * Returns lastLocation. It keeps its previous value, which is null on the first call, when no
     * provider is enabled, permission is missing, no fix is cached or an exception is thrown.
     * Exceptions are printed and swallowed.
     */
    public Location getLocation() {
        try {
            locationManager = (LocationManager) mContext
                    .getSystemService(LOCATION_SERVICE);
            // gps status
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            // network status
            networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // With both providers off only the two flags are updated; locationAvailable stays
            // false and nothing is registered.
            if (!gpsEnabled && !networkEnabled) {
                // GPS and network providers are disabled
            } else {
                this.locationAvailable = true;
                // The network provider is tried first. Either fine or coarse permission is enough
                // to go on. Only when both are missing is fine location requested, with request
                // code 50, and the answer arrives later in the activity, not in this method.
                if (networkEnabled) {
                    // Permission not granted.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 50);
                    } else {
                        // Asks for updates at most every 10000 ms and after at least 1000 m of
                        // movement; minTime is in milliseconds and minDistance in metres.
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                10000,
                                1000, this.locationListener);
                        Log.d("Network", "Network");
                        if (locationManager != null) {
                            lastLocation = locationManager
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (lastLocation != null) {
                                latitude = lastLocation.getLatitude();
                                longitude = lastLocation.getLongitude();
                            }
                        }
                    }
                }
            }
            // if GPS Enabled get lat/long using GPS Services
            if (gpsEnabled) {
                // GPS is consulted only when the network step left no fix, so a cached network fix
                // takes precedence. If network is enabled but has no cached fix, the same listener
                // ends up registered with both providers.
                if (lastLocation == null) {
                    // Permission not granted.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 50);
                    } else {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                10000,
                                1000, this.locationListener);
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (locationManager != null) {
                            lastLocation = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (lastLocation != null) {
                                latitude = lastLocation.getLatitude();
                                longitude = lastLocation.getLongitude();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastLocation;
    }

    /**
     * Returns null, so clients cannot bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
