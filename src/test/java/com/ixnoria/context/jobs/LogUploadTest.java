/*
 * Checks the daily log upload. A line written through Logger is zipped and sent to the stub server
 * only after the network is switched on. The first simulated day passes with the network off, so
 * the user's log list must stay empty. The second day passes with it on; the test then unzips the
 * uploaded bytes, reads the line back and waits for the local zip file to be removed.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.internal.Logger;
import com.ixnoria.stub.ContextServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, made a long by the L on the last
     * factor.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void dailyTaskSendsTheZippedLogsOnWifiOnly() throws Exception {
        CoreServiceManager manager = StubHost.signedIn();
        final ContextServer.User user = StubHost.server().user(manager.getUserId());
        manager.startMonitoringFromApi();
        StubHost.startedService();
        StubHost.network(false);
        StubHost.advance(31000);
        Logger.writeLog("LogUploadTest", "a line for the server");
        StubHost.advance(DAY);
        // A real one-second pause gives any background upload from the day's advance a chance to
        // run before the test asserts that nothing arrived.
        Thread.sleep(1000);
        // The user's log list lives on the shared stub server, so it is read under the server's
        // lock.
        synchronized (StubHost.server()) {
            assertTrue(user.logs.isEmpty());
        }

        StubHost.network(true);
        StubHost.advance(DAY);
        StubHost.waitFor("log upload", () -> {
            synchronized (StubHost.server()) {
                return !user.logs.isEmpty();
            }
        });
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(user.logs.get(0)));
        assertTrue(zip.getNextEntry().getName().startsWith("ixnoria_"));
        assertTrue(new String(zip.readAllBytes()).contains("LogUploadTest: a line for the server"));
        // The zip must be gone from the log directory. Exactly one upload is expected, which also
        // confirms that the first, offline day sent nothing.
        StubHost.waitFor("zip deleted", () -> new File(Logger.getLogDirectory()).list((dir, name) -> name.endsWith(".zip")).length == 0);
        assertEquals(1, user.logs.size());
    }
}
