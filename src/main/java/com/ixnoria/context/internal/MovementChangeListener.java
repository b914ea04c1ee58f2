package com.ixnoria.context.internal;

import com.ixnoria.sdk.api.datatype.MovementState;

/**
 * MotionStateObserver calls this on every MOVEMENT event, even when the old and new states are
 * equal.
 */
public interface MovementChangeListener {
    /**
     * Called when State changes.
     *
     * @param oldState  previous state
     * @param newState  current state
     */
    public void onMovementChanged(MovementState oldState, MovementState newState);
}
