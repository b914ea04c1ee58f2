/*
 * Wraps an AcxPlace with extra place attributes and carries them across Android Parcels, and
 * separately parses the JSON form of a place into a plain AcxPlace. The Parcel constructor and
 * writeToParcel handle the same fields in the same order, with the wrapped place first, so
 * changing either side alone breaks the other. fromJson does not produce an instance of this
 * class; it fills an AcxPlace builder directly.
 */
package com.ixnoria.context.api.model.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnoria.context.api.model.AcxPlace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AcxPlaceInternal implements Parcelable {
    private final AcxPlace place;
    private final boolean isPrivate;
    private final String poiSource;
    private final String poiCategory;
    private final String phone;
    private final String web;
    private final String iconUrl;
    private final String verificationCode;
    private final int state;
    private final int internalCategoryId;
    private final int userCount;

    /**
     * Parses a place from its JSON form; category and subCategory, when
     * present, make up the category list.
     */
    public static AcxPlace fromJson(JSONObject jObj) throws JSONException {
        // A null object gives null, so callers can pass an optional child object straight through.
        if (jObj == null)
            return null;

        // "id" is required and read as a string, then parsed; a non-numeric value throws
        // NumberFormatException.
        long id = Long.valueOf(jObj.getString("id"));
        String name = jObj.optString("name");

        String address = jObj.optString("address");

        int latE6 = jObj.getInt("latE6");

        // The JSON key is "lngE6" while the builder field is lonE6.
        int lonE6 = jObj.getInt("lngE6");

        String category = jObj.optString("category");
        String subCategory = jObj.optString("subCategory");
        List<String> categoryList = new ArrayList<String>();
        // optString returns an empty string for a missing key, so an absent category adds nothing;
        // with only category "food" the list is ["food"], and with both present the category comes
        // before the subCategory.
        if (!category.isEmpty()) {
            categoryList.add(category);
        }
        if (!subCategory.isEmpty()) {
            categoryList.add(subCategory);
        }

        return new AcxPlace.Builder().id(id).name(name)
                .address(address)
                .latE6(latE6).lonE6(lonE6).categoryList(categoryList)
                .build();
    }

    public AcxPlaceInternal(Parcel in) {
        // The wrapped place is read first because writeToParcel writes it first; the remaining
        // reads follow the write order exactly, web before phone.
        this.place = new AcxPlace(in);
        // The boolean travels as one byte, 1 for true and 0 for false; any nonzero byte reads back
        // as true.
        this.isPrivate = in.readByte() != 0;
        this.poiSource = in.readString();
        this.poiCategory = in.readString();
        this.web = in.readString();
        this.phone = in.readString();
        this.iconUrl = in.readString();
        this.verificationCode = in.readString();
        this.state = in.readInt();
        this.internalCategoryId = in.readInt();
        this.userCount = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        this.place.writeToParcel(dest, flags);
        dest.writeByte((byte) (this.isPrivate ? 1 : 0));
        dest.writeString(this.poiSource);
        dest.writeString(this.poiCategory);
        dest.writeString(this.web);
        dest.writeString(this.phone);
        dest.writeString(this.iconUrl);
        dest.writeString(this.verificationCode);
        dest.writeInt(this.state);
        dest.writeInt(this.internalCategoryId);
        dest.writeInt(this.userCount);
    }

    /**
     * Android uses this to rebuild instances from a Parcel; newArray returns an array whose slots
     * are all null.
     */
    public static final Parcelable.Creator<AcxPlaceInternal> CREATOR =  new Parcelable.Creator<AcxPlaceInternal>() {
      @Override
      public AcxPlaceInternal createFromParcel(Parcel source) {
        return new AcxPlaceInternal(source);
      }

      @Override
      public AcxPlaceInternal[] newArray(int size) {
        return new AcxPlaceInternal[size];
      }
    };
    

    @Override
    public String toString() {
        // Produces the class name, then place and the remaining fields as name=value pairs in a
        // fixed order inside square brackets.
        StringBuilder sb = new StringBuilder(AcxPlaceInternal.class.getSimpleName());
        sb.append("[");
        sb.append("place=");
        sb.append(this.place.toString());
    
        sb.append(",poiSource=");
        sb.append(this.poiSource);
        sb.append(",poiCategory=");
        sb.append(this.poiCategory);
        sb.append(",phone=");
        sb.append(this.phone);
        sb.append(",web=");
        sb.append(this.web);
        sb.append(",iconUrl=");
        sb.append(this.iconUrl);
        sb.append(",verificationCode=");
        sb.append(this.verificationCode);
        sb.append(",state=");
        sb.append(this.state);
        sb.append(",internalCategoryId=");
        sb.append(this.internalCategoryId);
        sb.append(",userCount=");
        sb.append(this.userCount);
        sb.append("]");
        return sb.toString();
      }
    
}
