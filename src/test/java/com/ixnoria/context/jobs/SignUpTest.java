/*
 * Signing in with only an app id and key creates a new account. A wrong key is tried first and
 * must be refused. The returned uid must then match a server user, the stored account name and
 * user id, a device registered on the server and a non-empty token.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.StubHost.Result;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.stub.ContextServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    @Test
    public void signUpStoresTheNewAccountAndAWrongKeyIsRefused() throws Exception {
        CoreServiceManager manager = StubHost.initialize();
        Result<String> refused = new Result<String>();
        // The call without a uid is the path that creates an account, and a wrong key must leave
        // the SDK signed out.
        manager.signInUser(StubHost.APP_ID, "wrong-key", refused);
        refused.error();
        assertFalse(manager.isSignedIn());

        Result<String> uid = new Result<String>();
        manager.signInUser(StubHost.APP_ID, StubHost.API_KEY, uid);
        ContextServer.User user = StubHost.server().userByUid(uid.get());
        assertTrue(manager.isSignedIn());
        assertEquals(uid.get(), manager.getAccountName());
        assertEquals(user.id, manager.getUserId());
        // The manager's device id must be one the server lists under the new user.
        assertTrue(user.devices.containsKey(manager.getDeviceId()));
        assertFalse(manager.getToken().isEmpty());
    }
}
