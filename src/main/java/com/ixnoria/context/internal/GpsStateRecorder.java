/*
 * Keeps all state in static fields behind the class lock; reasons and outcomes are OR-ed across
 * calls until commitFlags, while state keeps the value from the last call.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.SdkInfo.ClientState;

import java.util.ArrayList;

/**
 * Collects why the GPS state controller decided what it did. One controller tick records reason
 * bits and outcomes, and commitFlags packs them into one code: reason bits in bits 0-12, outcomes
 * in bits 13-18 and the state's value in bits 19-24. The location path drains the codes into the
 * next raw-data row.
 */
public class GpsStateRecorder {
    private static int reasons = 0;
    private static int outcomes = 0;
    private static int state = 0;
    private static boolean recorded = false;
    private static final ArrayList<Integer> codes = new ArrayList<Integer>();

    public static synchronized void recordGpsState(ClientState gpsState, int reasonBits, int outcome) {
        state = gpsState.getValue();
        reasons |= reasonBits;
        outcomes |= outcome;
        recorded = true;
    }

    public static synchronized void commitFlags() {
        if (!recorded) {
            return;
        }
        // Example: reasons 5, outcomes 2 and state 3 give 5 | 16384 | 1572864 = 1589253; bits
        // above each field's width are dropped.
        codes.add((reasons & 0x1FFF) | ((outcomes & 0x3F) << 13) | ((state & 0x3F) << 19));
        reasons = 0;
        outcomes = 0;
        // state is not reset, but the next recordGpsState call sets it again before another commit
        // can run.
        recorded = false;
    }

    public static synchronized ArrayList<Integer> drainFlags() {
        // Returns a copy, so the caller owns the list and later commits do not reach it.
        ArrayList<Integer> drained = new ArrayList<Integer>(codes);
        codes.clear();
        return drained;
    }
}
