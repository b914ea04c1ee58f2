/*
 * Holds a metric's timestamp, type label and optional JSON content, and renders them either as a
 * JSON object or as a bracketed debug string. Subclasses pass all three values through the
 * protected constructor and can use requireStringKey to check incoming JSON before building their
 * content.
 */
package com.ixnoria.context.internal;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMetric implements Metric {

    private final long time;
    private final String type;
    private final JSONObject content;

    /**
     * Throws when the key is absent, and also when the key is present but maps to a value that is
     * not a String, such as a number or a nested object.
     */
    protected static void requireStringKey(JSONObject jObj, String key) {
        if (!jObj.has(key)) {
            throw new IllegalArgumentException("missing a key: " + key);
        }
        if (!(jObj.opt(key) instanceof String)) {
            throw new IllegalArgumentException("value as to be string.");
        }
    }

    protected BaseMetric(final long timeInUtcMillis, final String type,
            final JSONObject content) {

        this.time = timeInUtcMillis;
        this.type = type;
        this.content = content;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("time", time);
        jObj.put("type", type);
        // A null content leaves the "content" key out of the result instead of writing a JSON
        // null.
        if (content != null) {
            jObj.put("content", content);
        }
        return jObj;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("time=");
        sb.append(time);
        sb.append(",");
        sb.append("type=");
        sb.append(type);
        sb.append(",");
        sb.append("content=");
        if (content != null) {
            sb.append(content.toString());
        } else {
            sb.append("null");
        }
        sb.append("]");
        return sb.toString();
    }

}
