/*
 * Declaration order is the code mapping, so inserting or reordering constants changes every code.
 */
package com.ixnoria.sdk.api.datatype;

/**
 * The motion state; the ordinal is MotionDetector's motion code.
 */
public enum MotionState {
    STATIONARY,
    WALKING,
    MICROMOVEMENT,
    NODATA,
    BIGMOVEMENT
}
