/*
 * Supplies the SDK version string, the ClientState levels with their numeric values, and named
 * location-provider strings.
 */
package com.ixnoria.context.core;

import android.util.SparseArray;

import com.ixnoria.context.api.AcxConfig;
import com.ixnoria.context.api.model.internal.AcxDomain;

public class SdkInfo
{
    public static String getVersion()
    {
        StringBuilder version = new StringBuilder("1.1.1 5H040");
        // Outside domain C, the domain's enum name is appended after a space.
        if (!AcxConfig.SERVICE_DOMAIN.equals(AcxDomain.C)) {
            version.append(" ").append(AcxConfig.SERVICE_DOMAIN.name());
        }
        return version.toString();
    }
    public enum ClientState {
        /**
         * Values rise with declaration order, so comparing ordinals, as AlarmHandler does, ranks
         * states the same way as comparing values.
         */
        UNKNOWN(0),
        STABLE_CWIFI(5),
        OFF(10),
        OFF2(15),
        WALK(18),
        WAKEUP(20),
        ON2(25),
        ON(30),
        HOT(32);
        private int value;

        /**
         * Maps each numeric value back to its state. The static block fills it once, appending
         * keys in ascending order as declared.
         */
        private static final SparseArray<ClientState> STATES_BY_VALUE = new SparseArray<ClientState>();
        static {
            for (ClientState e : ClientState.values()) {
                STATES_BY_VALUE.append(e.getValue(), e);
            }
        }

        public int getValue() {
            return value;
        }

        ClientState(int val) {
            this.value = val;
        }
    };
    
    public static String PROVIDER_FUSED = "fused";
    public static String PROVIDER_UNKNOWN = "unknownprovider";
    public static String PROVIDER_APS = "aps";
    public static String PROVIDER_SKYHOOK = "skyhook";
}
