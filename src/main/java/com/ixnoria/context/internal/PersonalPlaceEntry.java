/*
 * Mutable holder for one Place; the place is null until setPlace is called, and the class holds no
 * other state.
 */
package com.ixnoria.context.internal;

import com.ixnoria.sdk.api.datatype.Place;

/**
 * Holds one personal place in PersonalPlaceManager's cache.
 */
public class PersonalPlaceEntry {
    private Place place;

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }
}
