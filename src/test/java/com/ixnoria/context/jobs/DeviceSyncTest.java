/*
 * Checks when the device update task runs. After monitoring starts, the server record reads
 * start_monitoring. The first controller run stamps last_run_time_deviceupdate. A device_sync
 * record appears only once twelve simulated hours have passed, not after six.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.internal.PreferenceStore;
import com.ixnoria.stub.ContextServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTest {
    @Test
    public void deviceUpdateTaskSendsDeviceSyncWhenDue() throws Exception {
        final CoreServiceManager manager = StubHost.signedIn();
        final ContextServer.User user = StubHost.server().user(manager.getUserId());
        manager.startMonitoringFromApi();
        StubHost.startedService();
        StubHost.waitFor("START_MONITORING", () -> lifecycle(user, manager).equals("start_monitoring"));

        // The clock moves forward 31 s so that the controller's first run comes due and records
        // its run time.
        StubHost.advance(31000);
        StubHost.waitFor("first controller run",
                () -> PreferenceStore.getInstance().getLong("last_run_time_deviceupdate", 0) > 0);
        // 6 h is 21,600,000 ms. After half a second of real time the record must still read
        // start_monitoring.
        StubHost.advance(6 * 3600 * 1000L);
        Thread.sleep(500);
        assertEquals("start_monitoring", lifecycle(user, manager));
        // A second 6 h step brings the total to 12 h, after which device_sync is expected.
        StubHost.advance(6 * 3600 * 1000L);
        StubHost.waitFor("DEVICE_SYNC", () -> lifecycle(user, manager).equals("device_sync"));
    }

    /**
     * The record is read while holding the server's lock. optString returns "" until a lifecycle
     * is stored, so the equals checks in waitFor stay false without throwing.
     */
    private static String lifecycle(ContextServer.User user, CoreServiceManager manager) throws Exception {
        synchronized (StubHost.server()) {
            return user.devices.get(manager.getDeviceId()).optString("sdk_lifecycle");
        }
    }
}
