/*
 * Immutable personal place with coordinates in millionths of a degree. The constructor turns a
 * null name or type into an empty string. fromJson builds a Place from a reply object and fills
 * the type from the category field.
 */
package com.ixnoria.sdk.api.datatype;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A personal place as the legacy place replies give it. Name and type are never null.
 */
public class Place {
    private final long id;
    private final String name;
    private final String type;
    private final int latE6;
    private final int lngE6;

    public Place(long id, String name, String type, int latE6, int lngE6) {
        this.id = id;
        this.name = name == null ? "" : name;
        this.type = type == null ? "" : type;
        this.latE6 = latE6;
        this.lngE6 = lngE6;
    }

    /**
     * Reads "id", "name", "category", "latE6" and "lngE6"; id and coordinates are required.
     */
    public static Place fromJson(JSONObject json) throws JSONException {
        // getLong and getInt throw JSONException when id or a coordinate is missing, while
        // optString gives an empty string for a missing name or category. A latE6 of 37566500
        // stands for 37.5665 degrees.
        return new Place(json.getLong("id"), json.optString("name"), json.optString("category"),
                json.getInt("latE6"), json.getInt("lngE6"));
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getLatE6() {
        return latE6;
    }

    public int getLngE6() {
        return lngE6;
    }
}
