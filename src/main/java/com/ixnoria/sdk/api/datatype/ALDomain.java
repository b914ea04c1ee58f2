/*
 * Names the server clusters of the legacy network path as plain constants with no fields.
 */
package com.ixnoria.sdk.api.datatype;

/**
 * The server clusters of the legacy network path; AcxDomain converts to and from them.
 */
public enum ALDomain {
    NONE_CLUSTER,
    AMAP_CLUSTER,
    A_CLUSTER,
    B_CLUSTER,
    C_CLUSTER,
    D_CLUSTER,
    E_CLUSTER,
    WWW_CLUSTER,
    DEV_CLUSTER
}
