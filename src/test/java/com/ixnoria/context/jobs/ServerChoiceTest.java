/*
 * Checks that calling initialize again with another domain changes the existing manager's base
 * URL. It also checks that the shared HTTP client's base URI then starts with that domain's URL.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.internal.HttpConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerChoiceTest {
    @Test
    public void initializeWithAnotherDomainRepointsTheSdkAndSavesIt() throws Exception {
        CoreServiceManager manager = StubHost.initialize();
        assertEquals(AcxDomain.DEV, manager.getBaseUrl());

        // The assertion uses the manager returned by the first initialize, so the switch must take
        // effect on that existing instance.
        CoreServiceManager.initialize(RuntimeEnvironment.getApplication(), AcxDomain.B);
        assertEquals(AcxDomain.B, manager.getBaseUrl());
        assertTrue(HttpConnectionManager.getInstance().getHttpClient().getBaseUri().startsWith(AcxDomain.B.getUrl()));
    }
}
