/*
 * Three plain constants with no fields; only which constant is used carries meaning.
 */
package com.ixnoria.sdk.api.datatype;

/**
 * The kinds of value a ValueChangeListener is told about.
 */
public enum EventType {
    GENERAL_ERROR_CALLBACK,
    SERVER_ERROR_CALLBACK,
    POST_LOG_CALLBACK
}
