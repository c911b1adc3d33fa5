/*
 * Checks that a transaction screen asks for fine location when it is denied, leaving its
 * LocationTracker at latitude 0. Once the grant is delivered through onRequestPermissionsResult,
 * the tracker reads the device's coordinates. A second screen, built after GPS is turned off,
 * still gets a location through the network provider. The permission granted earlier stays in
 * effect for that second screen.
 */
package org.egram.aepslib.aeps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import com.melvevia.threegsales.RunApp;
import maha.LocationTracker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransactionLocationTest {

    @Test
    public void aTransactionScreenAsksForLocationAndReadsItOnceAllowed() {
        RunApp.device();
        Application app = RuntimeEnvironment.getApplication();
        // Both fine and coarse location are denied, so the screen can't read a location when it is
        // created.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CashWithdrawActivity screen = Robolectric.buildActivity(CashWithdrawActivity.class).setup().get();
        LocationTracker tracker = screen.locationTracker;
        assertEquals(0, tracker.latitude, 0);
        // The permission request the screen made on creation lists fine location first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The test delivers the grant to the callback itself, with request code 50, as the
        // platform would once the user allows it.
        screen.onRequestPermissionsResult(50, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The coordinates are read right after the callback, so the tracker fills them in without
        // the screen being rebuilt.
        assertEquals(28.6139, tracker.latitude, 1e-9);
        assertEquals(77.2090, tracker.longitude, 1e-9);

        // with GPS off the network provider gives it
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // This is a new screen, built with fine location already granted, so it reads a location
        // when it is created.
        tracker = Robolectric.buildActivity(CashWithdrawActivity.class).setup().get().locationTracker;
        assertTrue(tracker.locationAvailable);
        assertEquals(28.6139, tracker.latitude, 1e-9);
    }
}
