/*
 * Immutable legacy copy of an AcxUserStayInternal, built only through fromInternal. Times are
 * converted from UTC milliseconds to whole seconds, and the place is null when the stay has no
 * selected place.
 */
package com.ixnoria.sdk.api.datatype;

import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.api.model.internal.AcxUserStayInternal;

import java.util.List;

/**
 * The legacy view of a user stay: its place, centre, start time and duration in seconds.
 */
public class UserStay {
    private final Place place;
    private final int centerLatE6;
    private final int centerLngE6;
    private final long timestamp;
    private final long duration;

    private UserStay(Place place, int centerLatE6, int centerLngE6, long timestamp, long duration) {
        this.place = place;
        this.centerLatE6 = centerLatE6;
        this.centerLngE6 = centerLngE6;
        this.timestamp = timestamp;
        this.duration = duration;
    }

    /**
     * The place comes from the stay's selected place; the duration runs to the end of an ended
     * stay and to the last update of an open one.
     */
    public static UserStay fromInternal(AcxUserStayInternal internal) {
        AcxUserStay stay = internal.getStay();
        AcxPlace selected = stay.getSelectedPlace();
        Place place = null;
        if (selected != null) {
            // Only the first category becomes the place type; a null or empty list gives an empty
            // type.
            List<String> categories = selected.getCategoryList();
            place = new Place(selected.getId(), selected.getName(),
                    categories == null || categories.isEmpty() ? "" : categories.get(0),
                    selected.getLatE6(), selected.getLonE6());
        }
        // For example, an open stay that started at 1,000,000 ms and was last updated at 1,361,500
        // ms gives a timestamp of 1000 s and a duration of (1,361,500 - 1,000,000) / 1000 = 361 s,
        // with the remainder dropped.
        long end = stay.isEnded() ? stay.getEndTimeInUtcMillis() : stay.getLastUpdateTimeInUtcMillis();
        return new UserStay(place, stay.getLatE6(), stay.getLonE6(),
                stay.getStartTimeInUtcMillis() / 1000L, (end - stay.getStartTimeInUtcMillis()) / 1000L);
    }

    public Place getPlace() {
        return place;
    }

    public int getCenterLatE6() {
        return centerLatE6;
    }

    public int getCenterLngE6() {
        return centerLngE6;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getDuration() {
        return duration;
    }
}
