/*
 * Checks how GpsStateRecorder packs codes. Recordings made before a commit become one code: flags
 * in bits 0 to 12, a second field in bits 13 to 18 and the state value from bit 19. drainFlags
 * returns the queued codes and then empties the queue.
 */
package com.ixnoria.context.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnoria.context.core.SdkInfo.ClientState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsStateRecorderTest {
    @Test
    public void tickIsPackedIntoOneQueuedCodeThatDrainEmpties() {
        // This first drain discards codes left queued by other tests.
        GpsStateRecorder.drainFlags();
        GpsStateRecorder.recordGpsState(ClientState.ON, 8, 0);
        GpsStateRecorder.recordGpsState(ClientState.ON, 1, 2);
        GpsStateRecorder.commitFlags();
        GpsStateRecorder.recordGpsState(ClientState.OFF, 1024, 4);
        GpsStateRecorder.commitFlags();

        List<Integer> codes = GpsStateRecorder.drainFlags();
        assertEquals(2, codes.size());
        int first = codes.get(0);
        // The first tick's flags 8 and 1 combine to 9, and its second field reads 2 from the
        // recordings with 0 and 2.
        assertEquals(9, first & 0x1FFF);
        assertEquals(2, (first >> 13) & 0x3F);
        assertEquals(ClientState.ON.getValue(), first >> 19);
        assertEquals(1024 | (4 << 13) | (ClientState.OFF.getValue() << 19), (int) codes.get(1));
        // The OFF code must stay below 2^30, so the state value shifted to bit 19 does not reach
        // bit 30.
        assertTrue(codes.get(1) < (1 << 30));
        assertTrue(GpsStateRecorder.drainFlags().isEmpty());
    }
}
