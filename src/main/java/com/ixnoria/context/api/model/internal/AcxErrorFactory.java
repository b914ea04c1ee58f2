/*
 * Builds JSON_EXCEPTION errors for the REST parsers, from a free message or from the name of a
 * missing key.
 */
package com.ixnoria.context.api.model.internal;

import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxError.AcxErrorType;

/**
 * The errors the REST parsers report.
 */
public class AcxErrorFactory {
    public static AcxError jsonError(String message) {
        return new AcxError.Builder(AcxErrorType.JSON_EXCEPTION).message(message).build();
    }

    /**
     * A response that lacks the named key.
     */
    public static AcxError missingKey(String key) {
        // For the key "id" the message reads: response has no "id".
        return jsonError("response has no \"" + key + "\"");
    }
}
