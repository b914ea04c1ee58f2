package com.ixnoria.context.internal;

import com.ixnoria.sdk.api.datatype.MotionState;

/**
 * Interface on getting State changes.
 */
public interface StateChangeListener {
    /**
     * Called when State changes.
     *
     * @param oldState  previous state
     * @param newState  current state
     */
    public void onStateChanged(MotionState oldState, MotionState newState);
}
