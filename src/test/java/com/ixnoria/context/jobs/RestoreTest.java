package com.ixnoria.context.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.core.CoreServiceManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    /** A new process: the manager is gone, the stored preferences and account stay. */
    private static void newProcess() throws Exception {
        Field instance = CoreServiceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void waitForServiceStart() throws Exception {
        StubHost.waitFor("service start",
                () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
    }

    @Test
    public void monitoringComesBackWithANewManagerAndAfterBoot() throws Exception {
        StubHost.server();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertThrows(IllegalStateException.class, CoreServiceManager::getInstance);

        StubHost.signedIn().startMonitoringFromApi();
        waitForServiceStart();

        newProcess();
        CoreServiceManager.initialize(app, AcxDomain.DEV);
        waitForServiceStart();

        newProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNotNull(CoreServiceManager.getInstance());
        waitForServiceStart();
    }
}
