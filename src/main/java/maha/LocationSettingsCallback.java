/*
 * Acts on the result of a location-settings check. If the settings already fit, it asks the
 * tracker for the location. If the user can fix them, it opens the system dialog, whose answer
 * returns to the activity under requestCode. Any other status is ignored, so no location is read.
 */
package maha;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/** Acts on the location-settings check: reads the location when it is on, else asks the user to turn it on. */
public class LocationSettingsCallback implements ResultCallback<LocationSettingsResult> {
    public final LocationTracker tracker;
    public final Context context;
    public final int requestCode;

    public LocationSettingsCallback(LocationTracker tracker, Context context, int requestCode) {
        this.tracker = tracker;
        this.context = context;
        this.requestCode = requestCode;
    }

    @Override
    public void onResult(LocationSettingsResult result) {
        Status status = result.getStatus();
        if (status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS) {
            tracker.getLocation();
        } else if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
            try {
                // The context must be an Activity, or the cast throws ClassCastException. The
                // dialog's outcome arrives in that activity's onActivityResult with requestCode.
                status.startResolutionForResult((Activity) context, requestCode);
            } catch (IntentSender.SendIntentException e) {
                // A failed launch is only logged, and no location is read.
                Log.e("LocationSettings", "" + e);
            }
        }
    }
}
