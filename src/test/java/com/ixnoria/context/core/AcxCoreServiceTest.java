/*
 * Drives AcxCoreService through Robolectric's shadow LocationManager. Creating the service must
 * register both its GPS and passive listeners. A simulated GPS fix must then reach a callback
 * added on CoreServiceManager and become the manager's last location. Finally, shutdown must leave
 * no location listener registered. StubHost.initialize runs first, so the manager singleton exists
 * before the callback is added and before the service is built.
 */
package com.ixnoria.context.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ixnoria.context.api.AcxLocationManager;
import com.ixnoria.context.StubHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcxCoreServiceTest {
    @Test
    public void serviceFeedsFixesToTheAppUntilShutdown() throws Exception {
        StubHost.initialize();
        Application app = RuntimeEnvironment.getApplication();
        // A CopyOnWriteArrayList is used because the callback may add to it on a thread other than
        // the test's, while waitFor reads it.
        final List<Location> received = new CopyOnWriteArrayList<Location>();
        CoreServiceManager.getInstance().addLocationListener(new AcxLocationManager.AcxLocationCallback() {
            @Override
            public void onLocationUpdate(Location location) {
                received.add(location);
            }
        });

        final AcxCoreService service = Robolectric.buildService(AcxCoreService.class).create().get();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)
                .contains(service.gpsListener));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER)
                .contains(service.passiveListener));
        // The fix is simulated only after controller is non-null, so the delivery check runs
        // against a service that has finished its start-up path.
        StubHost.waitFor("controller", () -> service.controller != null);

        shadowOf(locationManager).simulateLocation(StubHost.fix(LocationManager.GPS_PROVIDER, 37.5, 127.0, 0));
        StubHost.waitFor("location callback", () -> !received.isEmpty());
        assertEquals(37.5, received.get(0).getLatitude(), 1e-9);
        // The fix must be kept as the manager's last location as well as passed to the callback,
        // with its longitude unchanged.
        assertNotNull(CoreServiceManager.getInstance().getLastLocation());
        assertEquals(127.0, CoreServiceManager.getInstance().getLastLocation().getLongitude(), 1e-9);

        service.shutdown();
        // The no-argument getLocationUpdateListeners covers every provider, so this one check
        // shows that both the GPS and the passive listeners were removed.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
