/*
 * Pairs an EventType with an untyped payload; receivers cast data according to the type.
 */
package com.ixnoria.context.internal;

/**
 * A message from a detector to its observers: its kind and its data.
 */
public class EventPayload {
    public final EventType type;
    public final Object data;

    public EventPayload(EventType type, Object data) {
        this.type = type;
        this.data = data;
    }
}
