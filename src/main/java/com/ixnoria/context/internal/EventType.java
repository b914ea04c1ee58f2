/*
 * Labels an EventPayload so observers know how to read its data.
 */
package com.ixnoria.context.internal;

/**
 * The kind of an EventPayload sent from the detectors to the observers.
 */
public enum EventType {
    MOTION,
    MOVEMENT,
    PLACE
}
