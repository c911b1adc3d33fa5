package maha;

import android.location.Location;
import android.location.LocationListener;

/** Keeps the tracker's last location as the device reports new ones. */
public class LocationChangeListener implements LocationListener {
    public final LocationTracker tracker;

    public LocationChangeListener(LocationTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onLocationChanged(Location location) {
        tracker.lastLocation = location;
        tracker.latitude = location.getLatitude();
        tracker.longitude = location.getLongitude();
    }
}
