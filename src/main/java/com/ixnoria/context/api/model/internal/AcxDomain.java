package com.ixnoria.context.api.model.internal;

import com.ixnoria.sdk.api.datatype.ALDomain;

import java.util.HashMap;

public enum AcxDomain {
    A(ClusterUrls.clusterA),
    B(ClusterUrls.clusterB),
    C(ClusterUrls.clusterC),
    D(ClusterUrls.clusterD),
    E(ClusterUrls.clusterE),
    AMAP(ClusterUrls.amap),
    WWW(ClusterUrls.www),
    DEV(ClusterUrls.dev),
    DEV2(ClusterUrls.dev2),
    NONE("");

    /**
     * Keyed by the bare base URL, without "/api" or "/v1", and filled once in the static block
     * below; NONE registers under the empty string.
     */
    private static final HashMap<String, AcxDomain> urlLookup = new HashMap<String, AcxDomain>();

    static {
        for (AcxDomain item : AcxDomain.values()) {
            urlLookup.put(item.url, item);
        }
    }

    public static AcxDomain fromUrl(String url) {
        // Returns null for any string that is not an exact base URL, including one with "/api"
        // appended; fromUrl("") gives NONE.
        return urlLookup.get(url);
    }

    private String url;

    private AcxDomain(String url) {
        // Stores the ClusterUrls value as read when the enum initializes, so assigning those
        // fields later changes neither getUrl nor fromUrl.
        this.url = url;
    }

    public String getUrl() {
        // For NONE this gives just "/api".
        return url + "/api";
    }

    public String getV1Url() {
        return url + "/v1";
    }

    public ALDomain toDomain() {
        switch (this) {
            case NONE:
                return ALDomain.NONE_CLUSTER;
            case AMAP:
                return ALDomain.AMAP_CLUSTER;
            case A:
                return ALDomain.A_CLUSTER;
            case B:
                return ALDomain.B_CLUSTER;
            case C:
                return ALDomain.C_CLUSTER;
            case D:
                return ALDomain.D_CLUSTER;
            case E:
                return ALDomain.E_CLUSTER;
            case WWW:
                return ALDomain.WWW_CLUSTER;
            case DEV:
                return ALDomain.DEV_CLUSTER;
        }
        // A constant with no case above falls through to NONE_CLUSTER.
        return ALDomain.NONE_CLUSTER;
    }

    public static AcxDomain fromALDomain(ALDomain domain) {
        // A null domain makes the switch throw NullPointerException; a constant with no case below
        // returns NONE.
        switch (domain) {
            case NONE_CLUSTER:
                return AcxDomain.NONE;
            case AMAP_CLUSTER:
                return AcxDomain.AMAP;
            case A_CLUSTER:
                return AcxDomain.A;
            case B_CLUSTER:
                return AcxDomain.B;
            case C_CLUSTER:
                return AcxDomain.C;
            case D_CLUSTER:
                return AcxDomain.D;
            case E_CLUSTER:
                return AcxDomain.E;
            case WWW_CLUSTER:
                return AcxDomain.WWW;
            case DEV_CLUSTER:
                return AcxDomain.DEV;
        }
        return AcxDomain.NONE;
    }

    public static final class ClusterUrls {
        public static String clusterA = "https://a.context-api.example";
        public static String clusterB = "https://b.context-api.example";
        public static String clusterC = "https://c.context-api.example";
        public static String clusterD = "https://d.context-api.example";
        public static String clusterE = "https://e.context-api.example";
        public static String www = "https://www.context-api.example";
        public static String dev = "http://192.168.2.148:8090";
        public static String dev2 = "http://192.168.2.110:8090";
        public static String amap = "https://cn.context-api.example";
    };
};
