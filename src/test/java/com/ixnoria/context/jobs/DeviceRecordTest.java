/*
 * Checks DeviceApi.updateDevice against the stub server. A DEVICE_SYNC record sent for the
 * signed-in user must come back carrying the manager's device id. The server must also store it
 * with lifecycle "device_sync" and with the install's temp device id as its guid.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.StubHost.Result;
import com.ixnoria.context.api.model.internal.DeviceInfo;
import com.ixnoria.context.core.AccountManager;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.internal.DeviceApi;
import com.ixnoria.context.internal.DeviceUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceRecordTest {
    @Test
    public void updateDeviceStoresTheRecordAndReturnsIt() throws Exception {
        CoreServiceManager manager = StubHost.signedIn();
        Result<DeviceInfo> updated = new Result<DeviceInfo>();
        DeviceApi.updateDevice(manager.getUserId(), manager.getDeviceId(), manager.getToken(),
                DeviceInfo.create(RuntimeEnvironment.getApplication(), DeviceUpdater.LifeCycleEvent.DEVICE_SYNC), updated);
        // updated.get() yields the record passed to the callback; its id must equal the device id
        // the manager holds.
        assertEquals(manager.getDeviceId(), updated.get().getId());
        // The lifecycle event given to DeviceInfo.create is stored by the server as the lowercase
        // string "device_sync".
        assertEquals("device_sync", StubHost.server().user(manager.getUserId()).devices
                .get(manager.getDeviceId()).getString("sdk_lifecycle"));
        // The device has no IMEI and hides its MAC, so its key is the install's own device id.
        assertEquals(AccountManager.getInstance().getTempDeviceId(), StubHost.server().user(manager.getUserId())
                .devices.get(manager.getDeviceId()).getString("guid"));
    }
}
