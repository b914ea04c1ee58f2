/*
 * Turns integer MOTION and MOVEMENT event payloads from an Observable into MotionState and
 * MovementState values, and reports each transition to an optional listener. update checks the
 * payload type, maps the code through a switch and publishes the result in volatile fields so
 * other threads see the latest value. It then calls the matching listener with the previous and
 * new state and copies the new state into the previous slot. Payloads that are not EventPayload,
 * or that have other types, are ignored.
 */
package com.ixnoria.context.internal;

import com.ixnoria.sdk.api.datatype.MotionState;
import com.ixnoria.sdk.api.datatype.MovementState;

import java.util.Observable;
import java.util.Observer;

/**
 * The Class MotionStateObserver.
 */
public class MotionStateObserver implements Observer {

    /**
     * The motion state as volatile variable.
     */
    protected volatile MotionState motionState = MotionState.NODATA;

    /**
     * The previous motion state.
     */
    protected volatile MotionState previousMotionState = MotionState.NODATA;
    
    /**
     * The current motion state.
     */
    protected volatile MotionState currentMotionState = MotionState.NODATA;
    
    protected volatile boolean initialized = false;

    /**
     * When null, MOTION events still update the state fields but notify nobody.
     */
    protected StateChangeListener motionListener = null;

    protected volatile MovementState movementState = MovementState.UNKNOWN;

    protected volatile MovementState previousMovementState = MovementState.UNKNOWN;

    protected volatile MovementState currentMovementState = MovementState.UNKNOWN;

    protected MovementChangeListener movementListener = null;

    private long lastUpdateTimeMillis = System.currentTimeMillis();

    /**
     * Keeps a single listener, replacing any earlier one.
     */
    public void setMotionListener(StateChangeListener listener) {
        motionListener = listener;
    }

    public void setMovementListener(MovementChangeListener listener) {
        movementListener = listener;
    }
    
    @Override
    public void update(Observable observable, Object payload) {
        if (payload instanceof EventPayload) {
            EventPayload eventPayload = (EventPayload) payload;
            if (eventPayload.type == EventType.MOTION) {
                // Non-Integer data skips the switch, so the state keeps its last value and the
                // listener below still fires.
                if (eventPayload.data instanceof Integer) {
                    switch ((Integer) eventPayload.data) {
                        case 0:
                            currentMotionState = MotionState.STATIONARY;
                            break;
                        case 1:
                            currentMotionState = MotionState.WALKING;
                            break;
                        case 2:
                            currentMotionState = MotionState.MICROMOVEMENT;
                            break;
                        case 3:
                            // Code 3 maps back to NODATA, the initial value, and codes outside 0
                            // to 4 leave the state unchanged.
                            currentMotionState = MotionState.NODATA;
                            break;
                        case 4:
                            currentMotionState = MotionState.BIGMOVEMENT;
                            break;
                        default:
                            break;
                    }
                }
                
                // call callback
                motionState = currentMotionState;
                // Fires on every MOTION event, even when nothing changed: with previous WALKING
                // and code 0 it gets (WALKING, STATIONARY), and a later code 9 gives (STATIONARY,
                // STATIONARY).
                if (motionListener != null) {
                    motionListener.onStateChanged(previousMotionState, currentMotionState);
                }
                // Must follow the callback, or the listener would receive the new state as both
                // old and new.
                previousMotionState = currentMotionState;
                
            } else if (eventPayload.type == EventType.MOVEMENT) {
                if (eventPayload.data instanceof Integer) {
                    switch ((Integer) eventPayload.data) {
                        case 0:
                            currentMovementState = MovementState.UNKNOWN;
                            break;
                        case 1:
                            currentMovementState = MovementState.NOT_MOVING;
                            break;
                        case 2:
                            currentMovementState = MovementState.SLOW_MOVING;
                            break;
                        case 3:
                            currentMovementState = MovementState.FAST_MOVING;
                            break;
                        // Codes outside 0 to 3 keep the last movement state.
                        default:
                            break;
                    }
                }

                long currentTimeMillis = System.currentTimeMillis();
                float timeInSecondsSinceLastUpdate = (currentTimeMillis - lastUpdateTimeMillis) / 1000f;
                lastUpdateTimeMillis = currentTimeMillis;

                    movementState = currentMovementState;
                    if (movementListener != null) {
                        movementListener.onMovementChanged(previousMovementState, currentMovementState);
                    }
                    // Set after the callback for the same reason as previousMotionState.
                    previousMovementState = currentMovementState;
            }
        }
    }
}
