package com.ixnoria.context.internal;

import com.ixnoria.sdk.api.datatype.EventType;

/**
 * Interface on getting Value changes.
 */
public interface ValueChangeListener {
    /**
     * Called when value changes
     *
     * @param type  the event type
     * @param value the value
     */
    public void onValueChanged(EventType type, Object value);
}
