/*
 * Checks the upload rules using the stub server's row count. In Wi-Fi-only mode nothing is sent on
 * mobile data. Once a connected Wi-Fi network is shown and the SDK notices it, the periodic task
 * uploads. With the Wi-Fi-only rule lifted, a connectivity broadcast uploads again after more than
 * ten minutes. The run-result broadcasts are collected so the test can wait for a run to finish
 * before moving the clock on.
 */
package com.ixnoria.context.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixnoria.context.StubHost;
import com.ixnoria.context.core.CoreServiceManager;
import com.ixnoria.context.core.MonitorFlags;
import com.ixnoria.stub.ContextServer;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {
    /**
     * Reads the row count under the server's lock, because rows may be appended while the test
     * polls.
     */
    private static int serverRows(ContextServer.User user) throws Exception {
        synchronized (StubHost.server()) {
            return user.rows.size();
        }
    }

    @Test
    public void wifiOnlyUploadsWaitForWifiAndAWifiConnectUploadsUnderItsTimeRule() throws Exception {
        CoreServiceManager manager = StubHost.signedIn();
        final ContextServer.User user = StubHost.server().user(manager.getUserId());
        Context app = RuntimeEnvironment.getApplication();
        StubHost.network(false);
        manager.setUploadOnlyOnWifi(true);
        List<Location> fixes = StubHost.locationCallbacks(manager);
        List<Intent> runs = StubHost.localBroadcasts("com.ixnoria.sdk.storage.rawdata.UPLOAD_RAWDATA_SUCCESS");
        manager.startMonitoringFromApi();
        StubHost.startedService();

        // On mobile data the periodic task does not upload in Wi-Fi-only mode.
        StubHost.dwell(fixes, 37.5, 127.0, 300);
        assertEquals(0, serverRows(user));

        // The phone joins a Wi-Fi network; the next scan the SDK requests shows it connected.
        StubHost.network(true);
        // The connection info reports a completed supplicant state with the same BSSID and SSID as
        // the single scan result, so the connection and the scan agree.
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setBSSID("02:11:22:33:44:55");
        shadowOf(connected).setSSID("office");
        shadowOf(connected).setSupplicantState(SupplicantState.COMPLETED);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(connected);
        ScanResult ap = new ScanResult();
        ap.BSSID = "02:11:22:33:44:55";
        ap.SSID = "office";
        ap.level = -50;
        shadowOf(wifi).setScanResults(Collections.singletonList(ap));
        // Each poll moves the clock 5 seconds, which lets the SDK's timed scan come round. The
        // wait ends once MonitorFlags.wifiConnected is set.
        StubHost.waitFor("Wi-Fi seen", () -> {
            StubHost.advance(5000);
            return MonitorFlags.wifiConnected.get();
        });
        // Each poll again moves the clock 5 seconds, until the periodic task has put at least one
        // row on the server.
        StubHost.waitFor("periodic upload on Wi-Fi", () -> {
            StubHost.advance(5000);
            return serverRows(user) > 0;
        });
        // The run ends before the clock moves on, so its last attempt is not taken after the
        // 11 minutes below.
        StubHost.waitFor("end of the upload run",
                () -> runs.stream().anyMatch(run -> "upload".equals(run.getStringExtra("result"))));

        // A Wi-Fi connect seen by the device monitor uploads once 10 minutes have passed.
        manager.setUploadOnlyOnWifi(false);
        // New rows are recorded after the rule is lifted. The count taken before the clock jump
        // means only rows sent after the broadcast make the final wait pass.
        StubHost.dwell(fixes, 37.5, 127.0, 30);
        final int before = serverRows(user);
        // 11 minutes is 660,000 ms, one minute past the 10-minute rule the connect upload needs.
        StubHost.advance(11 * 60 * 1000L);
        // This connectivity broadcast is the event the device monitor is expected to react to with
        // an upload.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StubHost.waitFor("Wi-Fi connect upload", () -> serverRows(user) > before);
    }
}
