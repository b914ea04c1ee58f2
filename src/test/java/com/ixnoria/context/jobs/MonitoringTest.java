/*
 * Starts and stops monitoring through the manager API and checks each side effect: GPS listeners
 * registered and removed, the lifecycle value the stub server keeps for the device, the enabled
 * flag, a repeating controller alarm and the service stop. A second stop call must not produce
 * another service stop. The lifecycle helper reads the device's JSON under the server lock, the
 * same way the waits read other server state.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.core.AcxCoreService;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.stub.ContextServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    @Test
    public void startAndStopReportToTheServerAndRunTheService() throws Exception {
        CoreServiceManager manager = StubHost.signedIn();
        final JSONObject device = StubHost.server().user(manager.getUserId()).devices.get(manager.getDeviceId());
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        manager.startMonitoringFromApi();
        AcxCoreService service = StubHost.startedService();
        assertFalse(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        StubHost.waitFor("START_MONITORING", () -> lifecycle(manager).equals("start_monitoring"));
        assertTrue(manager.isServiceEnabled());
        // The controller alarm is recognised by its 600,000 ms (ten-minute) repeat interval and by
        // a service PendingIntent whose action extra is 2. The test polls for it rather than
        // asserting it at once.
        StubHost.waitFor("controller alarm", () -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(
                alarm -> alarm.interval == 600000L && shadowOf(alarm.operation).isServiceIntent()
                        && shadowOf(alarm.operation).getSavedIntent().getIntExtra("action", 0) == 2));

        manager.stopMonitoringFromApi();
        StubHost.waitFor("service stop", () -> shadowOf(app).getNextStoppedService() != null);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        StubHost.waitFor("STOP_MONITORING", () -> lifecycle(manager).equals("stop_monitoring"));
        assertFalse(manager.isServiceEnabled());
        // No scheduled alarm may remain once monitoring has stopped.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // Stopping again when already stopped must do nothing: after a real 300 ms wait, no
        // further stopped service may be recorded.
        manager.stopMonitoringFromApi();
        Thread.sleep(300);
        assertNull(shadowOf(app).getNextStoppedService());
    }

    /**
     * optString returns an empty string while sdk_lifecycle is not yet set, so the waits above
     * keep polling instead of failing.
     */
    private static String lifecycle(CoreServiceManager manager) throws Exception {
        ContextServer.User user = StubHost.server().user(manager.getUserId());
        synchronized (StubHost.server()) {
            return user.devices.get(manager.getDeviceId()).optString("sdk_lifecycle");
        }
    }
}
