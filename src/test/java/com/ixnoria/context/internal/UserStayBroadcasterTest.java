/*
 * Checks that UserStayBroadcaster delivers an arrival through LocalBroadcastManager with its
 * latitude and longitude as double extras. The receiver is registered for ACTION_ARRIVAL only, so
 * the stay-end call sent first must not add to the count.
 */
package com.ixnoria.context.internal;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class UserStayBroadcasterTest {
    @Test
    public void arrivalReachesReceiverWithItsExtras() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(UserStayBroadcaster.ACTION_ARRIVAL));

        UserStayBroadcaster.init(context);
        // This stay-end call comes before the arrival; only one intent may reach the
        // ACTION_ARRIVAL receiver.
        UserStayBroadcaster.getInstance().sendUserStayEnd(1, 2);
        UserStayBroadcaster.getInstance().sendUserStartStart(37.5, 127.25);
        // LocalBroadcastManager delivers on the main looper, so idling it runs onReceive before
        // the asserts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // A delta of 0 is used because the doubles pass through the intent unchanged; both 37.5
        // and 127.25 are exactly representable.
        assertEquals(37.5, received.get(0).getDoubleExtra(UserStayBroadcaster.EXTRA_LATITUDE, 0), 0);
        assertEquals(127.25, received.get(0).getDoubleExtra(UserStayBroadcaster.EXTRA_LONGITUDE, 0), 0);
    }
}
