/*
 * Signs out a freshly signed-in user and tries two sign-ins. An unknown uid must fail and leave
 * the SDK signed out. Signing in again with the old uid must succeed, return that uid and register
 * a device id different from the first one.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.StubHost.Result;
import com.ixnoria.context.core.CoreServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void existingUserSignsInAndUnknownUidIsRefused() throws Exception {
        CoreServiceManager manager = StubHost.signedIn();
        String uid = manager.getAccountName();
        long firstDevice = manager.getDeviceId();
        manager.signOut();
        assertFalse(manager.isSignedIn());

        Result<String> unknown = new Result<String>();
        manager.signInUser("no-such-uid", StubHost.APP_ID, StubHost.API_KEY, unknown);
        // The sign-in with the unknown uid must end in an error result.
        unknown.error();
        assertFalse(manager.isSignedIn());

        Result<String> signedIn = new Result<String>();
        manager.signInUser(uid, StubHost.APP_ID, StubHost.API_KEY, signedIn);
        assertEquals(uid, signedIn.get());
        assertTrue(manager.isSignedIn());
        // The device id from before sign-out must not be reused after signing in again.
        assertTrue(manager.getDeviceId() != firstDevice);
    }
}
