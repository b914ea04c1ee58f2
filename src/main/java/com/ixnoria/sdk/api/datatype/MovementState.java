/*
 * Codes follow declaration order, so UNKNOWN is 0 and FAST_MOVING is 3.
 */
package com.ixnoria.sdk.api.datatype;

/**
 * The movement state; the ordinal is MotionDetector's movement code.
 */
public enum MovementState {
    UNKNOWN,
    NOT_MOVING,
    SLOW_MOVING,
    FAST_MOVING
}
