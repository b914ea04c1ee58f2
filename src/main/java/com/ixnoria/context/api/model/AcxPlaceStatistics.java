/*
 * Pairs a place with a count of user stays and the most recent user stay, and converts the three
 * to and from JSON and Android Parcels. The Builder collects the values, and the private
 * constructor checks the place and the last stay before storing them; toJson and toString
 * dereference both without a null check. Encoding of the nested objects is delegated to AcxPlace
 * and AcxUserStay, for both JSON and Parcel.
 */
package com.ixnoria.context.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnoria.context.internal.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable class that represents PlaceStatistics objects.
 */
/**
 * @hide
 */
public final class AcxPlaceStatistics implements Parcelable {
    static final String TAG = AcxPlaceStatistics.class.getSimpleName();

    private final AcxPlace place;
    private final int userStayCount;
    private final AcxUserStay lastUserStay;


    public static final String JSON_KEY_PLACE = "place";
    public static final String JSON_KEY_USERSTAYS_COUNT = "userstays_count";
    public static final String JSON_KEY_LAST_USERSTAY = "last_userstay";

    /**
     * This constructor is private. So, use Builder class to construct
     */
    private AcxPlaceStatistics(final Builder builder) {
        // Checks the two references that serialization reads without null guards. userStayCount is
        // not checked, so an unset count stays 0.
        Preconditions.requireNonNull(builder.place, "place");
        Preconditions.requireNonNull(builder.lastUserStay, "lastUserStay");

        this.place = builder.place;
        this.userStayCount = builder.userStayCount;
        this.lastUserStay = builder.lastUserStay;
    }

    public AcxPlace getPlace() {
        return this.place;
    }

    public int getUserStayCount() {
        return this.userStayCount;
    }

    public AcxUserStay getLastUserStay() {
        return this.lastUserStay;
    }

    /**
     * @hide
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject jObj = new JSONObject();
        jObj.put(JSON_KEY_PLACE, this.place.toJson());
        jObj.put(JSON_KEY_USERSTAYS_COUNT, this.userStayCount);
        jObj.put(JSON_KEY_LAST_USERSTAY, this.lastUserStay.toJson());

        return jObj;
    }

    /**
     * @hide
     */
    public static AcxPlaceStatistics fromJson(final JSONObject jObj) throws JSONException {
        if (jObj == null) {
            return null;
        }

        // All three keys are required: getJSONObject and getInt throw JSONException when one is
        // missing or has the wrong type. The nested objects are parsed by AcxPlace.fromJson and
        // AcxUserStay.fromJson, which throw in turn when their own required keys are absent.
        final JSONObject jObjPlace = jObj.getJSONObject(JSON_KEY_PLACE);
        final int userStayCount = jObj.getInt(JSON_KEY_USERSTAYS_COUNT);
        final JSONObject jObjLastUserStay = jObj.getJSONObject(JSON_KEY_LAST_USERSTAY);

        return new Builder().place(AcxPlace.fromJson(jObjPlace))
                .userStayCount(userStayCount)
                .lastUserStay(AcxUserStay.fromJson(jObjLastUserStay))
                .build();
    }

    // -------------------------------------------------------------------------------------
    // Parcelable
    // -------------------------------------------------------------------------------------
    public AcxPlaceStatistics(final Parcel in) {
        // Reads in the order writeToParcel writes: place, count, then last stay. The class loader
        // lets readParcelable find each type's CREATOR. This path does not go through the
        // builder's checks.
        this.place = in.readParcelable(AcxPlace.class.getClassLoader());

        this.userStayCount = in.readInt();
        this.lastUserStay = in.readParcelable(AcxUserStay.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // writeParcelable records each nested object's class name before its fields, and
        // readParcelable uses that name to pick the matching creator.
        dest.writeParcelable(this.place, flags);

        dest.writeInt(this.userStayCount);
        dest.writeParcelable(this.lastUserStay, flags);
    }

    /**
     * Android rebuilds instances from a Parcel through this creator; both overrides delegate to
     * the helper methods declared above them.
     */
    public static final Creator<AcxPlaceStatistics> CREATOR = new Creator<AcxPlaceStatistics>() {
        public AcxPlaceStatistics readFromParcel(final Parcel source) {
            return new AcxPlaceStatistics(source);
        }

        public AcxPlaceStatistics[] newArrayOfSize(int size) {
            return new AcxPlaceStatistics[size];
        }

        @Override
        public AcxPlaceStatistics createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public AcxPlaceStatistics[] newArray(int size) {
            return newArrayOfSize(size);
        }
    };


    // -------------------------------------------------------------------------------------
    // Builder
    // -------------------------------------------------------------------------------------
    /**
     * Builder class to construct one AcxPlaceStatistics instance.
     */
    public final static class Builder {
        /**
         * Unset fields stay null or 0, and build hands them to the constructor's checks as they
         * are.
         */
        private AcxPlace place;
        private int userStayCount;
        private AcxUserStay lastUserStay;

        public Builder place(final AcxPlace place) {
            this.place = place;
            return this;
        }

        public Builder userStayCount(final int userStayCount) {
            this.userStayCount = userStayCount;
            return this;
        }

        public Builder lastUserStay(final AcxUserStay userStay) {
            this.lastUserStay = userStay;
            return this;
        }

        public AcxPlaceStatistics build() {
            return new AcxPlaceStatistics(this);
        }

    }

    // -------------------------------------------------------------------------------------
    // Common
    // -------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Embeds the full toString of the place and of the last stay. Output length therefore
        // grows with the nested objects' contents.
        final StringBuilder sb = new StringBuilder(AcxPlaceStatistics.class.getSimpleName());
        sb.append("[");

        sb.append("place=");
        sb.append(this.place.toString());
        sb.append(",userStayCount=");
        sb.append(this.userStayCount);
        sb.append(",lastUserStay=");
        sb.append(this.lastUserStay.toString());
        sb.append("]");

        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with each null reference hashing as 0, so equal
        // statistics hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((this.lastUserStay == null) ? 0 : this.lastUserStay.hashCode());
        result = prime * result + ((this.place == null) ? 0 : this.place.hashCode());
        result = prime * result + this.userStayCount;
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
        AcxPlaceStatistics other = (AcxPlaceStatistics) obj;
        if (this.lastUserStay == null) {
            if (other.lastUserStay != null)
                return false;
        } else if (!this.lastUserStay.equals(other.lastUserStay))
            return false;
        if (this.place == null) {
            if (other.place != null)
                return false;
        } else if (!this.place.equals(other.place))
            return false;
        if (this.userStayCount != other.userStayCount)
            return false;
        return true;
    }

}
