/*
 * Starts the activity without the location permission, unlike `launch`. It grants the permission
 * 100 ms later, hands the result to `onRequestPermissionsResult` as the system would, and then
 * checks that a GPS fix near the lavoir opens its view.
 */
package com.brirolio.leduchet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first start, when the location permission is granted only after Play services have connected. */
@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest extends Host {

    @Test
    public void aLocationGrantedAfterTheStartIsFollowed() {
        Application app = RuntimeEnvironment.getApplication();
        // `lm` is set here because `launch` is not called and `fix` needs the manager.
        lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        wait(100);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting through the shadow only changes the permission state, so the program's callback
        // is called by hand.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_PERMISSION_GPS, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        until(() -> shows("Welcome to Le Duchet"));
        walkmap();
        fix(46.45185, 5.55480);
        assertTrue(texts().toString(), shows("restauré en 1998"));
    }
}
