/*
 * Models a place with an id, name, address, coordinates stored as integer millionths of a degree,
 * a list of category strings and a pair of source identifiers, and converts it to and from JSON
 * and Android Parcels. Instances come from the Builder, from fromJson, or from the Parcel
 * constructor. On the builder path a null name, address, category list or source is replaced with
 * an empty value, so toJson and writeToParcel can read those fields directly. fromJson reads every
 * field into a Builder and calls build, and fromJsonArrayToPlaceList applies it to each array
 * element. writeToParcel and the Parcel constructor must keep the same field order, and equals and
 * hashCode compare the same seven fields.
 */
package com.ixnoria.context.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable class that represents places.
 * Use the Builder class to construct an instance of this class.
 */
public final class AcxPlace implements Parcelable {
    static final String TAG = AcxPlace.class.getSimpleName();

    /**
     * SourceProperties of a place contains source information.
     */
    public static final class AcxSourceProperties {
        /**
         * The no-argument constructor sets both ids to empty strings, and AcxPlace uses it when a
         * place has no source. The two-argument constructor stores whatever it is given, including
         * null.
         */
        private String sourceId;
        private String placeId;

        /**
         * sourceId corresponds to a 3rd party source, and placeId corresponds to the "ID"
         * from that source.
         */
        public String getSourceId() {
            return sourceId;
        }

        public String getPlaceId() {
            return placeId;
        }

        public AcxSourceProperties(final String sourceId, final String placeId) {
            this.sourceId = sourceId;
            this.placeId = placeId;
        }

        public AcxSourceProperties() {
            this.sourceId = "";
            this.placeId = "";
        }

        /**
         * Writes both ids under source_id and place_id, the keys that fromJson reads back.
         */
        public JSONObject toJson() throws JSONException {
            final JSONObject jObj = new JSONObject();
            jObj.put("source_id", this.sourceId);
            jObj.put("place_id", this.placeId);

            return jObj;
        }

        /**
         * Returns null for a null object, so callers can pass an optJSONObject result directly. A
         * present object that lacks either key throws JSONException from getString.
         */
        public static AcxSourceProperties fromJson(final JSONObject jObj) throws JSONException {
            if (jObj == null) {
                return null;
            }

            final String sourceId = jObj.getString("source_id");
            final String placeId = jObj.getString("place_id");

            return new AcxSourceProperties(sourceId, placeId);
        }

        public String toString() {
            final StringBuilder sb = new StringBuilder();

            sb.append("[");
            sb.append("sourceId=");
            sb.append(this.sourceId);
            sb.append(",placeId=");
            sb.append(this.placeId);
            sb.append("]");

            return sb.toString();
        }

        /**
         * Combines placeId and then sourceId with the usual multiplier of 31, treating null as 0.
         * These are the fields equals compares, so equal objects hash alike.
         */
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.placeId == null) ? 0 : this.placeId.hashCode());
            result = prime * result + ((this.sourceId == null) ? 0 : this.sourceId.hashCode());
            return result;
        }

        /**
         * Equal only when both ids match, with two nulls counting as a match.
         */
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final AcxSourceProperties other = (AcxSourceProperties) obj;
            if (this.placeId == null) {
                if (other.placeId != null)
                    return false;
            } else if (!this.placeId.equals(other.placeId))
                return false;
            if (this.sourceId == null) {
                if (other.sourceId != null)
                    return false;
            } else if (!this.sourceId.equals(other.sourceId))
                return false;
            return true;
        }

    }

    private final long id;
    private final String name;
    private final String address;
    /**
     * Latitude and longitude in millionths of a degree; getLatitude and getLongitude divide by one
     * million to get degrees.
     */
    private final int latE6;
    private final int lonE6;
    /**
     * Never null after construction: the builder path substitutes an empty list and the Parcel
     * constructor creates one.
     */
    private final List<String> categoryList;

    /**
     * Never null after construction, which writeToParcel relies on when it reads both ids without
     * a check.
     */
    private final AcxSourceProperties sourceProperties;

    /**
     * JSON keys shared by toJson and fromJson; renaming one changes the format in both directions.
     */
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_ADDRESS = "address";
    public static final String JSON_KEY_LAT_E6= "lat_e6";
    public static final String JSON_KEY_LON_E6 = "lon_e6";
    public static final String JSON_KEY_CATEGORIES = "categories";
    public static final String JSON_KEY_SOURCE_PROPERTIES = "source";

    /**
     * This constructor is private. So, use Builder class to construct
     */
    private AcxPlace(final Builder builder) {
        this.id = builder.id;
        // Null text, list and source values from the builder become empty ones here. A place built
        // with only an id therefore still serializes, with its name and address written as empty
        // strings.
        if (builder.name == null) {
            this.name = "";
        } else {
            this.name = builder.name;
        }

        if (builder.address == null) {
            this.address = "";
        } else {
            this.address = builder.address;
        }

        this.latE6 = builder.latE6;
        this.lonE6 = builder.lonE6;

        if (builder.categoryList == null) {
            this.categoryList = new ArrayList<String>();
        } else {
            // This list is the copy made when categoryList was set on the builder, so changes to
            // the list the caller passed in do not reach this place.
            this.categoryList = builder.categoryList;
        }

        if (builder.sourceProperties == null) {
            this.sourceProperties = new AcxSourceProperties();
        } else {
            this.sourceProperties = builder.sourceProperties;
        }
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getAddress() {
        return this.address;
    }

    public int getLatE6() {
        return this.latE6;
    }

    /**
     * Converts to decimal degrees; for example, latE6 37422000 gives 37.422.
     */
    public double getLatitude() {
        return this.latE6 / 1E06;
    }

    public int getLonE6() {
        return this.lonE6;
    }

    public double getLongitude() {
        return this.lonE6 / 1E06;
    }

    /**
     * Returns a read-only view over the internal list, so callers cannot add or remove categories
     * through it.
     */
    public List<String> getCategoryList() {
        return Collections.unmodifiableList(this.categoryList);
    }

    public AcxSourceProperties getSourceProperties() {
        return this.sourceProperties;
    }

    /**
     * Always emits the categories array, which is empty when there are none. It also emits the
     * source object, which after construction is at least a pair of empty strings.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject jObj = new JSONObject();
        jObj.put(JSON_KEY_ID, this.id);
        jObj.put(JSON_KEY_NAME, this.name);
        jObj.put(JSON_KEY_ADDRESS, this.address);
        jObj.put(JSON_KEY_LAT_E6, this.latE6);
        jObj.put(JSON_KEY_LON_E6, this.lonE6);

        final JSONArray jArrCategories = new JSONArray();
        if (this.categoryList != null) {
            for (final String category : this.categoryList) {
                jArrCategories.put(category);
            }
        }
        jObj.put(JSON_KEY_CATEGORIES, jArrCategories);

        if (this.sourceProperties != null) {
            jObj.put(JSON_KEY_SOURCE_PROPERTIES, this.sourceProperties.toJson());
        }

        return jObj;
    }

    /**
     * Every key except source is required: getLong, getString, getInt and getJSONArray throw
     * JSONException when their key is missing or has the wrong type.
     */
    public static AcxPlace fromJson(final JSONObject jObj) throws JSONException {
        if (jObj == null) {
            return null;
        }

        final long id = jObj.getLong(JSON_KEY_ID);
        final String name = jObj.getString(JSON_KEY_NAME);
        final String address = jObj.getString(JSON_KEY_ADDRESS);
        final int latE6 = jObj.getInt(JSON_KEY_LAT_E6);
        final int lonE6 = jObj.getInt(JSON_KEY_LON_E6);
        final JSONArray jArrCategories = jObj.getJSONArray(JSON_KEY_CATEGORIES);
        final List<String> categoryList = parseCategoryList(jArrCategories);

        // A missing or non-object source yields null here, and the constructor then replaces it
        // with empty ids. A later toJson on the result therefore writes a source object that the
        // input did not have.
        final AcxSourceProperties sourceProperties =
                AcxSourceProperties.fromJson(jObj.optJSONObject(JSON_KEY_SOURCE_PROPERTIES));


        return new Builder().id(id).name(name).address(address)
                .latE6(latE6).lonE6(lonE6)
                .categoryList(categoryList)
                .sourceProperties(sourceProperties)
                .build();
    }

    /**
     * A null array gives an empty list rather than null.
     */
    private static List<String> parseCategoryList(final JSONArray jArr) throws JSONException {
        final List<String> categoryList = new ArrayList<String>();
        if (jArr != null) {
            for (int i = 0; i < jArr.length(); i++) {
                categoryList.add(jArr.getString(i));
            }
            return categoryList;
        } else {
            return categoryList;
        }
    }

    /**
     * Parses each element with fromJson. getJSONObject throws JSONException for an element that is
     * not an object, so one bad entry fails the whole list. A null array yields an empty list.
     */
    public static List<AcxPlace> fromJsonArrayToPlaceList(final JSONArray jArr) throws JSONException {
        final List<AcxPlace> placeList = new ArrayList<AcxPlace>();
        if (jArr != null) {
            for (int i = 0; i < jArr.length(); i++) {
                placeList.add(AcxPlace.fromJson(jArr.getJSONObject(i)));
            }
            return placeList;
        } else {
            return placeList;
        }
    }

    // -------------------------------------------------------------------------------------
    // Parcelable
    // -------------------------------------------------------------------------------------
    public AcxPlace(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them: id, name, address,
        // latitude, longitude, the category list, then source id and place id. Changing either
        // side alone would misread every later field.
        this.id = in.readLong();
        this.name = in.readString();
        this.address = in.readString();
        this.latE6 = in.readInt();
        this.lonE6 = in.readInt();

        // The list must exist before readStringList is called, because that method fills the list
        // it is given.
        this.categoryList = new ArrayList<String>();
        in.readStringList(categoryList);

        final String sourceId = in.readString();
        final String placeId = in.readString();
        // A new source object is always built here, even when both ids read back as null, so
        // sourceProperties is never null on this path.
        this.sourceProperties = new AcxSourceProperties(sourceId, placeId);
    }

    @Override
    public int describeContents() {
        // No special content such as file descriptors is written, so no content flags are
        // reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeInt(this.latE6);
        dest.writeInt(this.lonE6);

        dest.writeStringList(this.categoryList);

        // sourceProperties is read without a null check; every constructor of this class sets it.
        dest.writeString(this.sourceProperties.getSourceId());
        dest.writeString(this.sourceProperties.getPlaceId());
    }

    /**
     * createFromParcel and newArray delegate to readFromParcel and newArrayOfSize. readTypedList
     * in AcxUserStay and readParcelable in AcxPlaceStatistics rebuild places through this creator.
     */
    public static final Creator<AcxPlace> CREATOR = new Creator<AcxPlace>() {
        public AcxPlace readFromParcel(Parcel source) {
            return new AcxPlace(source);
        }

        public AcxPlace[] newArrayOfSize(int size) {
            return new AcxPlace[size];
        }

        @Override
        public AcxPlace createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public AcxPlace[] newArray(int size) {
            return newArrayOfSize(size);
        }

    };

    // -------------------------------------------------------------------------------------
    // Builder
    // -------------------------------------------------------------------------------------
    /**
     * Builder class to construct one AcxPlace instance.
     */
    public final static class Builder {
        /**
         * Fields left unset keep Java defaults: id, latE6 and lonE6 stay 0, and the reference
         * fields stay null until the AcxPlace constructor substitutes empty values.
         */
        private long id;
        private String name;
        private String address;
        private int latE6;
        private int lonE6;
        private List<String> categoryList;
        private AcxSourceProperties sourceProperties;

        public Builder id(final long id) {
            this.id = id;
            return this;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder address(final String address) {
            this.address = address;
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
         * Copies the argument, so later changes to the caller's list do not affect built places. A
         * null argument throws NullPointerException from the ArrayList copy constructor, so leave
         * this unset to get an empty list.
         */
        public Builder categoryList(final List<String> categoryList) {
            this.categoryList = new ArrayList<String>(categoryList);
            return this;
        }

        public Builder sourceProperties(final AcxSourceProperties sourceProperties) {
            this.sourceProperties = sourceProperties;
            return this;
        }

        /**
         * Each call builds a new place from the current values. Places built from the same builder
         * share its single category-list copy.
         */
        public AcxPlace build() {
            return new AcxPlace(this);
        }
    }

    // -------------------------------------------------------------------------------------
    // Common
    // -------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Lists every field, and each category is followed by a comma. Categories cafe and bar
        // therefore print as cafe,bar,,source= once the source label follows.
        final StringBuilder sb = new StringBuilder(AcxPlace.class.getSimpleName());

        sb.append("[");
        sb.append("id=");
        sb.append(this.id);
        sb.append(",name=");
        sb.append(this.name);
        sb.append(",address=");
        sb.append(this.address);
        sb.append(",latE6=");
        sb.append(this.latE6);
        sb.append(",lonE6=");
        sb.append(this.lonE6);
        sb.append(",category=");
        if ((this.categoryList) != null) {
            for (final String category : categoryList) {
                sb.append(category + ",");
            }
        } else {
            sb.append("null");
        }
        sb.append(",source=");
        sb.append((this.sourceProperties != null) ? this.sourceProperties.toString() : "null");
        sb.append("]");

        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Folds the long id into an int by XORing its upper and lower halves, the same result
        // Long.hashCode gives. The fields are those equals compares, so equal places hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.address == null) ? 0 : this.address.hashCode());
        result = prime * result + ((this.categoryList == null) ? 0 : this.categoryList.hashCode());
        result = prime * result + (int) (this.id ^ (this.id >>> 32));
        result = prime * result + this.latE6;
        result = prime * result + this.lonE6;
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        result = prime
                * result
                + ((this.sourceProperties == null) ? 0 : this.sourceProperties.hashCode());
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
        // Compares the text, list and source fields by value and the numeric fields exactly.
        // Category order matters, because List.equals compares element by element.
        AcxPlace other = (AcxPlace) obj;
        if (this.address == null) {
            if (other.address != null)
                return false;
        } else if (!this.address.equals(other.address))
            return false;
        if (this.categoryList == null) {
            if (other.categoryList != null)
                return false;
        } else if (!this.categoryList.equals(other.categoryList))
            return false;
        if (this.id != other.id)
            return false;
        if (this.latE6 != other.latE6)
            return false;
        if (this.lonE6 != other.lonE6)
            return false;
        if (this.name == null) {
            if (other.name != null)
                return false;
        } else if (!this.name.equals(other.name))
            return false;
        if (this.sourceProperties == null) {
            if (other.sourceProperties != null)
                return false;
        } else if (!this.sourceProperties.equals(other.sourceProperties))
            return false;
        return true;
    }

}
