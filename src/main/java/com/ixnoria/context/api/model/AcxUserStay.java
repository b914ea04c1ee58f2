/*
 * Models one stay of a user at a location: start, last-update and optional end times in UTC
 * milliseconds, an ended flag, a centroid in millionths of a degree, candidate places and an
 * optional selected place. Instances come from the Builder, from fromJson, or from the Parcel
 * constructor. JSON carries the times in whole seconds, so toJson divides by 1000 and fromJson
 * multiplies by 1000. The end time appears in JSON only for an ended stay, and fromJson restores
 * the ended flag from its presence. writeToParcel and the Parcel constructor must keep one field
 * order, and the places inside are encoded by AcxPlace.
 */
package com.ixnoria.context.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable class that represents userstays.
 * Use the Builder class to construct an instance of this class.
 */
public final class AcxUserStay implements Parcelable {
    static final String TAG = AcxUserStay.class.getSimpleName();

    private final long id;
    private final long startTimeInUtcMillis;
    private final long lastUpdateTimeInUtcMillis;
    private final long endTimeInUtcMillis;
    /**
     * In JSON this flag is carried only by the presence of end_time.
     */
    private final boolean ended;
    private final int latE6;
    private final int lonE6;
    /**
     * Never null after construction, because the builder path substitutes an empty list. Both list
     * getters return this list directly.
     */
    private final List<AcxPlace> candidatePlaceList;

    /**
     * May be null when no place has been chosen. toJson then omits selected_place, and
     * writeToParcel writes a 0 flag byte instead of a place.
     */
    private final AcxPlace selectedPlace;

    /**
     * JSON keys used by toJson and fromJson; the time values under these keys are seconds, not
     * milliseconds.
     */
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_START_TIME = "start_time";
    public static final String JSON_KEY_END_TIME = "end_time"; // only present once the userstay has ended
    public static final String JSON_KEY_LAST_UPDATE_TIME = "last_update_time";
    public static final String JSON_KEY_LAT_E6= "centroid_lat_e6";
    public static final String JSON_KEY_LON_E6 = "centroid_lon_e6";
    public static final String JSON_KEY_TOP_CANDIDATE_PLACES = "top_candidate_places";
    public static final String JSON_KEY_FULL_CANDIDATE_PLACES_COUNT = "full_candidate_places_count";
    public static final String JSON_KEY_SELECTED_PLACE = "selected_place";

    /**
     * This constructor is private. So, use Builder class to construct
     */
    private AcxUserStay(final Builder builder) {
        this.id = builder.id;
        this.startTimeInUtcMillis = builder.startTime;
        this.lastUpdateTimeInUtcMillis = builder.lastUpdateTime;
        this.endTimeInUtcMillis = builder.endTime;
        this.ended = builder.ended;

        this.latE6 = builder.latE6;
        this.lonE6 = builder.lonE6;

        // A null candidate list from the builder becomes an empty list. A non-null list is the
        // copy that Builder.topCandidatePlaceList made.
        if (builder.topCandidatePlaceList != null) {
            this.candidatePlaceList = builder.topCandidatePlaceList;
        } else {
            this.candidatePlaceList = new ArrayList<AcxPlace>();
        }

        if (builder.selectedPlace != null) {
            this.selectedPlace = builder.selectedPlace;
        } else {
            this.selectedPlace = null;
        }
    }

    public long getId() {
        return this.id;
    }

    public long getStartTimeInUtcMillis() {
        return this.startTimeInUtcMillis;
    }

    public long getLastUpdateTimeInUtcMillis() {
        return this.lastUpdateTimeInUtcMillis;
    }

    public long getEndTimeInUtcMillis() {
        return this.endTimeInUtcMillis;
    }

    public boolean isEnded() {
        return this.ended;
    }

    public int getLatE6() {
        return this.latE6;
    }

    public double getLatitude() {
        return this.latE6 / 1E06;
    }

    public int getLonE6() {
        return this.lonE6;
    }

    public double getLongitude() {
        return this.lonE6 / 1E06;
    }

    public List<AcxPlace> getCandidatePlaceList() {
        return this.candidatePlaceList;
    }

    /**
     * Returns the same list object as getCandidatePlaceList.
     */
    public List<AcxPlace> getTopCandidatePlaceList() {
        return this.candidatePlaceList;
    }

    public AcxPlace getSelectedPlace() {
        return this.selectedPlace;
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject jObj = new JSONObject();

        jObj.put(JSON_KEY_ID, this.id);

        // Times are written as whole seconds, dropping the milliseconds. For example, a start of
        // 1500123 ms is written as 1500 and read back by fromJson as 1500000.
        jObj.put(JSON_KEY_START_TIME, this.startTimeInUtcMillis / 1000L);
        jObj.put(JSON_KEY_LAST_UPDATE_TIME, this.lastUpdateTimeInUtcMillis / 1000L);
        // end_time is written only for an ended stay, and fromJson treats its presence as the
        // ended flag. The end time of a stay that has not ended is therefore not carried through
        // JSON.
        if (ended){
            jObj.put(JSON_KEY_END_TIME, this.endTimeInUtcMillis / 1000L);
        }
        jObj.put(JSON_KEY_LAT_E6, this.latE6);
        jObj.put(JSON_KEY_LON_E6, this.lonE6);

        // Always writes the candidate array, empty when there are none, because fromJson requires
        // the key.
        final JSONArray jArrTopCandidatePlaces = new JSONArray();
        if (this.candidatePlaceList != null) {
            for (final AcxPlace place: this.candidatePlaceList) {
                jArrTopCandidatePlaces.put(place.toJson());
            }
        }
        jObj.put(JSON_KEY_TOP_CANDIDATE_PLACES, jArrTopCandidatePlaces);

        if (this.selectedPlace != null) {
            jObj.put(JSON_KEY_SELECTED_PLACE, this.selectedPlace.toJson());
        }

        return jObj;
    }

    /**
     * id, start_time, last_update_time, the centroid keys and top_candidate_places are required
     * and throw JSONException when missing. end_time and selected_place are optional.
     */
    public static AcxUserStay fromJson(final JSONObject jObj) throws JSONException {
        if (jObj == null) {
            return null;
        }

        final long id = jObj.getLong(JSON_KEY_ID);
        final long startTimeInUtcMillis = jObj.getLong(JSON_KEY_START_TIME) * 1000L;
        final long lastUpdateTimeInUtcMillis = jObj.getLong(JSON_KEY_LAST_UPDATE_TIME) * 1000L;
        // optLong returns 0 for a missing end_time, giving an end time of 0 for a stay that has
        // not ended.
        final long endTimeInUtcMillis = jObj.optLong(JSON_KEY_END_TIME) * 1000L;
        final boolean isEnded = jObj.has(JSON_KEY_END_TIME);
        final int latE6 = jObj.getInt(JSON_KEY_LAT_E6);
        final int lonE6 = jObj.getInt(JSON_KEY_LON_E6);

        final JSONArray jArrTopCandidatePlaces = jObj.getJSONArray(JSON_KEY_TOP_CANDIDATE_PLACES);
        List<AcxPlace> topCandidatePlaceList = AcxPlace.fromJsonArrayToPlaceList(jArrTopCandidatePlaces);

        // A missing selected_place gives null from optJSONObject, and AcxPlace.fromJson passes
        // that through as null, leaving the stay without a selected place.
        final JSONObject jObjSelectedPlace = jObj.optJSONObject(JSON_KEY_SELECTED_PLACE);
        final AcxPlace selectedPlace = AcxPlace.fromJson(jObjSelectedPlace);

        return new Builder().id(id)
                .startTime(startTimeInUtcMillis)
                .lastUpdateTime(lastUpdateTimeInUtcMillis)
                .endTime(endTimeInUtcMillis)
                .isEnded(isEnded)
                .latE6(latE6)
                .lonE6(lonE6)
                .topCandidatePlaceList(topCandidatePlaceList)
                .selectedPlace(selectedPlace)
                .build();
    }

    // -------------------------------------------------------------------------------------
    // Parcelable
    // -------------------------------------------------------------------------------------
    public AcxUserStay(final Parcel in) {
        // Reads in the exact order writeToParcel writes: id, three times, the ended byte,
        // centroid, candidate list, then a presence byte and the selected place.
        this.id = in.readLong();
        this.startTimeInUtcMillis = in.readLong();
        this.lastUpdateTimeInUtcMillis = in.readLong();
        this.endTimeInUtcMillis = in.readLong();
        this.ended = in.readByte() == 1;

        this.latE6 = in.readInt();
        this.lonE6 = in.readInt();

        this.candidatePlaceList = new ArrayList<AcxPlace>();
        // readTypedList fills the given list using AcxPlace.CREATOR, mirroring writeTypedList in
        // writeToParcel.
        in.readTypedList(this.candidatePlaceList, AcxPlace.CREATOR);

        // A byte of 1 means a place follows. Any other value leaves the selected place null
        // without reading further.
        final boolean hasSelectedPlace = in.readByte() == 1;
        if (hasSelectedPlace) {
            this.selectedPlace = in.readParcelable(AcxPlace.class.getClassLoader());
        } else {
            this.selectedPlace = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.startTimeInUtcMillis);
        dest.writeLong(this.lastUpdateTimeInUtcMillis);
        dest.writeLong(this.endTimeInUtcMillis);
        // The boolean is stored as a byte, 1 for ended and 0 otherwise, which the Parcel
        // constructor compares against 1.
        dest.writeByte((byte)(this.ended ? 1 : 0));

        dest.writeInt(this.latE6);
        dest.writeInt(this.lonE6);

        dest.writeTypedList(this.candidatePlaceList);

        // The flag byte tells the Parcel constructor whether a place follows it.
        if (this.selectedPlace != null) {
            dest.writeByte((byte)1);
            dest.writeParcelable(this.selectedPlace, flags);
        } else {
            dest.writeByte((byte)0);
        }
    }

    /**
     * Android rebuilds stays from a Parcel through this creator, including stays nested in
     * AcxPlaceStatistics that are read with readParcelable.
     */
    public static final Creator<AcxUserStay> CREATOR = new Creator<AcxUserStay>() {
        public AcxUserStay readFromParcel(Parcel source) {
            return new AcxUserStay(source);
        }

        public AcxUserStay[] newArrayOfSize(int size) {
            return new AcxUserStay[size];
        }

        @Override
        public AcxUserStay createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public AcxUserStay[] newArray(int size) {
            return newArrayOfSize(size);
        }
    };

    // -------------------------------------------------------------------------------------
    // Builder
    // -------------------------------------------------------------------------------------
    /**
     * Builder class to construct one AcxUserStay instance.
     */
    public final static class Builder {
        /**
         * Unset values keep Java defaults: the id and times are 0, ended is false, and the list
         * and selected place are null.
         */
        private long id;
        private long startTime;
        private long lastUpdateTime;
        private long endTime;
        private boolean ended;

        private int latE6;
        private int lonE6;

        private List<AcxPlace> topCandidatePlaceList;
        private AcxPlace selectedPlace;

        public Builder id(final long id) {
            this.id = id;
            return this;
        }

        public Builder startTime(final long timeInUtcMillis) {
            this.startTime = timeInUtcMillis;
            return this;
        }

        public Builder lastUpdateTime(final long timeInUtcMillis) {
            this.lastUpdateTime = timeInUtcMillis;
            return this;
        }

        public Builder endTime(final long timeInUtcMillis) {
            this.endTime = timeInUtcMillis;
            return this;
        }

        public Builder isEnded(final boolean isEnded) {
            this.ended = isEnded;
            return this;
        }

        public Builder latE6(final int latE6) {
            this.latE6 = latE6;
            return this;
        }

        public Builder lonE6(final int lonE6) {
            this.lonE6 = lonE6;
            return this;
        }

        /**
         * Copies the argument, so later changes to the caller's list do not reach built stays. A
         * null list throws NullPointerException from the ArrayList copy constructor, so leave this
         * unset to get an empty list.
         */
        public Builder topCandidatePlaceList(final List<AcxPlace> placeList) {
            this.topCandidatePlaceList = new ArrayList<AcxPlace>(placeList);
            return this;
        }

        public Builder selectedPlace(final AcxPlace place) {
            this.selectedPlace = place;
            return this;
        }

        public AcxUserStay build() {
            return new AcxUserStay(this);
        }
    }


    // -------------------------------------------------------------------------------------
    // Common
    // -------------------------------------------------------------------------------------
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(AcxUserStay.class.getSimpleName());
        sb.append(" [");
        sb.append(buildDescription());
        sb.append("]");

        return sb.toString();
    }

    /**
     * Used by toString. Prints times as raw millisecond values and coordinates as E6 integers,
     * lists candidates by name only, and prints the selected place in full.
     */
    String buildDescription() {
        final StringBuilder sb = new StringBuilder();
        sb.append("id=");
        sb.append(this.id);
        sb.append(",startTime=");
        sb.append(this.startTimeInUtcMillis);
        sb.append(",lastUpdateTime=");
        sb.append(this.lastUpdateTimeInUtcMillis);
        sb.append(",endTime=");
        sb.append(this.endTimeInUtcMillis);
        sb.append(",isEnded=");
        sb.append(this.ended);
        sb.append(",lat=");
        sb.append(this.latE6);
        sb.append(",lon=");
        sb.append(this.lonE6);
        sb.append(",topCandidatePlaceList=");
        sb.append(formatPlaceNames(this.candidatePlaceList));
        sb.append(",selectedPlace=");
        if (this.selectedPlace != null) {
            sb.append(this.selectedPlace.toString());
        } else {
            sb.append("null");
        }

        return sb.toString();
    }

    /**
     * Prints each name followed by a comma, so places named A and B give [A,B,] and an empty list
     * gives []. A null list prints null.
     */
    String formatPlaceNames(final List<AcxPlace> placeList) {
        if (placeList == null) {
            return "null";
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (final AcxPlace place: placeList) {
            sb.append(place.getName());
            sb.append(",");
        }
        sb.append("]");

        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XORing its halves and maps the flag to 1231 or 1237, as
        // Long.hashCode and Boolean.hashCode do. The fields match those equals compares.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (this.endTimeInUtcMillis ^ (this.endTimeInUtcMillis >>> 32));
        result = prime * result + (int) (this.id ^ (this.id >>> 32));
        result = prime * result + (this.ended ? 1231 : 1237);
        result = prime * result + (int) (this.lastUpdateTimeInUtcMillis ^ (this.lastUpdateTimeInUtcMillis >>> 32));
        result = prime * result + this.latE6;
        result = prime * result + this.lonE6;
        result = prime * result + ((this.selectedPlace == null) ? 0 : this.selectedPlace.hashCode());
        result = prime * result + (int) (this.startTimeInUtcMillis ^ (this.startTimeInUtcMillis >>> 32));
        result = prime * result + ((this.candidatePlaceList == null) ? 0 : this.candidatePlaceList
                        .hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Every field must match. Candidate lists compare element by element and in order, using
        // AcxPlace.equals.
        final AcxUserStay other = (AcxUserStay) obj;
        if (this.endTimeInUtcMillis != other.endTimeInUtcMillis)
            return false;
        if (this.id != other.id)
            return false;
        if (this.ended != other.ended)
            return false;
        if (this.lastUpdateTimeInUtcMillis != other.lastUpdateTimeInUtcMillis)
            return false;
        if (this.latE6 != other.latE6)
            return false;
        if (this.lonE6 != other.lonE6)
            return false;
        if (this.selectedPlace == null) {
            if (other.selectedPlace != null)
                return false;
        } else if (!this.selectedPlace.equals(other.selectedPlace))
            return false;
        if (this.startTimeInUtcMillis != other.startTimeInUtcMillis)
            return false;
        if (this.candidatePlaceList == null) {
            if (other.candidatePlaceList != null)
                return false;
        } else if (!this.candidatePlaceList.equals(other.candidatePlaceList))
            return false;
        return true;
    }


}
