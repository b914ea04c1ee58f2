/*
 * Checks that monitoring comes back in a new process. The test simulates that process by clearing
 * singleton fields through reflection, which drops the in-memory manager while the preferences and
 * stored account remain; initialize, or a boot broadcast, must then start the service again. A
 * boot before any sign-in must not create a manager. The last step withdraws the phone-state
 * permission and also clears the account and cipher singletons, after which initialize must leave
 * the SDK signed out.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.core.AccountManager;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.internal.PasswordCipher;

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
        forget(CoreServiceManager.class);
    }

    /**
     * Sets the class's private static field named instance to null. The field must exist, or
     * getDeclaredField throws NoSuchFieldException and the test fails.
     */
    private static void forget(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * getNextStartedService removes the recorded start it returns, so each wait consumes one start
     * and a later wait needs a new one.
     */
    private static void waitForServiceStart() throws Exception {
        StubHost.waitFor("service start",
                () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
    }

    @Test
    public void monitoringComesBackWithANewManagerAndAfterBoot() throws Exception {
        StubHost.server();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast before the assertion runs.
        ShadowLooper.idleMainLooper();
        // With no one signed in yet, the boot must leave no manager behind, so getInstance throws
        // IllegalStateException.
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

        // The user takes the phone permission back: the uid's cipher cannot start in the next
        // process, which then comes up signed out.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        newProcess();
        // The account and cipher singletons are cleared as well, so they have to be rebuilt while
        // the phone permission is missing.
        forget(AccountManager.class);
        forget(PasswordCipher.class);
        CoreServiceManager.initialize(app, AcxDomain.DEV);
        assertFalse(CoreServiceManager.getInstance().isSignedIn());
    }
}
