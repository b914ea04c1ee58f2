/*
 * Signing out must clear the local account at once, leaving -1 as the user id and an empty token.
 * The stub server must then see the user's session end; the test polls for this rather than
 * asserting it straight away.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.stub.ContextServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    @Test
    public void signOutInvalidatesTheTokenAndClearsTheAccount() throws Exception {
        CoreServiceManager manager = StubHost.signedIn();
        final ContextServer.User user = StubHost.server().user(manager.getUserId());
        manager.signOut();
        assertFalse(manager.isSignedIn());
        assertEquals(-1, manager.getUserId());
        assertEquals("", manager.getToken());
        StubHost.waitFor("server sign-out", () -> !StubHost.server().isSignedIn(user));
    }
}
