/*
 * Wraps an AcxUserStay with device and scoring attributes, moves the pair across Android Parcels,
 * and parses the JSON form of a stay. fromJson builds a plain AcxUserStay, turning second
 * timestamps into milliseconds and each nested place through AcxPlaceInternal.fromJson.
 * fromStayJson instead wraps whatever AcxUserStay.fromJson returns. Instances come from the
 * builder or from a Parcel, and the Parcel constructor must read in the exact order writeToParcel
 * writes.
 */
package com.ixnoria.context.api.model.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.api.model.AcxUserStay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcxUserStayInternal implements Parcelable {
	static final String TAG = AcxUserStayInternal.class.getSimpleName();

	private final AcxUserStay stay;
	private final long deviceId;
	private final int feedback;
	private final int state;
	private final int confidenceScore;
	private final long parentId;
	private final boolean hasWifi;

	/**
	 * Takes the wrapped stay at construction; build copies every field into a new immutable
	 * instance.
	 */
	public static final class UserStayBuilder {
		private final AcxUserStay stay;

		private long deviceId;
		private int feedback;
		private int state;
		private int confidenceScore;
		private long parentId;
		private boolean hasWifi;

		public UserStayBuilder(AcxUserStay stay) {
			this.stay = stay;
		}

		public AcxUserStayInternal build() {
			return new AcxUserStayInternal(this);
		}
	}

	/**
	 * Fields the builder leaves untouched arrive as 0 or false.
	 */
	private AcxUserStayInternal(UserStayBuilder builder) {
		stay = builder.stay;
		deviceId = builder.deviceId;
		feedback = builder.feedback;
		state = builder.state;
		confidenceScore = builder.confidenceScore;
		parentId = builder.parentId;
		hasWifi = builder.hasWifi;
	}

	public AcxUserStay getStay() {
		return stay;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public int getFeedback() {
		return feedback;
	}

	public int getState() {
		return state;
	}

	public int getConfidenceScore() {
		return confidenceScore;
	}

	public long getParentId() {
		return parentId;
	}

	public boolean hasWifi() {
		return hasWifi;
	}

	/*
	 * Parses a stay from its JSON form. Start and end times arrive in seconds
	 * and are converted to milliseconds.
	 */
	public static AcxUserStay fromJson(JSONObject jObj) throws JSONException {
		// id, startTime, endTime, exited and both centroid coordinates are required; a missing one
		// throws JSONException.
		long id = jObj.getLong("id");
		long startTimeInSeconds = jObj.getLong("startTime");
		long endTimeInSeconds = jObj.getLong("endTime");
		// Only exactly 1 marks the stay ended; 0 or any other number leaves it open.
		boolean isEnded = (jObj.getInt("exited") == 1);
		int latE6 = jObj.getInt("centroidLatE6");
		int lonE6 = jObj.getInt("centroidLngE6");
		List<AcxPlace> candidatePlaceList = new ArrayList<AcxPlace>();
		// Candidates are optional: a missing array yields an empty list, not null.
		JSONArray jArrCandidates = jObj.optJSONArray("candidates");
		if (jArrCandidates != null) {
			for (int i = 0; i < jArrCandidates.length(); i++) {
				candidatePlaceList.add(com.ixnoria.context.api.model.internal.AcxPlaceInternal
						.fromJson(jArrCandidates.getJSONObject(i)));
			}
		}
		// A missing selectedPoi yields a null place, because AcxPlaceInternal.fromJson returns
		// null for a null object.
		AcxPlace place = com.ixnoria.context.api.model.internal.AcxPlaceInternal
				.fromJson(jObj.optJSONObject("selectedPoi"));

		// Seconds become milliseconds in long arithmetic: a startTime of 1500 becomes 1500000.
		return new AcxUserStay.Builder().id(id)
				.startTime(startTimeInSeconds * 1000)
				.endTime(endTimeInSeconds * 1000).isEnded(isEnded).latE6(latE6)
				.lonE6(lonE6).topCandidatePlaceList(candidatePlaceList)
				.selectedPlace(place).build();
	}

	public static AcxUserStayInternal fromStayJson(JSONObject jObj)
			throws JSONException {
		AcxUserStay stay = AcxUserStay.fromJson(jObj);
		// Only the stay is set, so every other field keeps the builder's default of 0 or false.
		return new UserStayBuilder(stay).build();
	}

	public AcxUserStayInternal(Parcel in) {
		// The stay comes first, then the fields in writeToParcel's order; hasWifi is one byte
		// where nonzero means true.
		this.stay = new AcxUserStay(in);
		deviceId = in.readLong();
		feedback = in.readInt();
		state = in.readInt();
		confidenceScore = in.readInt();
		parentId = in.readLong();
		hasWifi = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		this.stay.writeToParcel(dest, flags);
		dest.writeLong(deviceId);
		dest.writeInt(feedback);
		dest.writeInt(state);
		dest.writeInt(confidenceScore);
		dest.writeLong(parentId);
		dest.writeByte((byte) (hasWifi ? 1 : 0));
	}

	/**
	 * Android uses this to rebuild instances from a Parcel; newArray returns an array whose slots
	 * are all null.
	 */
	public static final Parcelable.Creator<AcxUserStayInternal> CREATOR = new Parcelable.Creator<AcxUserStayInternal>() {
		@Override
		public AcxUserStayInternal createFromParcel(Parcel source) {
			return new AcxUserStayInternal(source);
		}

		@Override
		public AcxUserStayInternal[] newArray(int size) {
			return new AcxUserStayInternal[size];
		}
	};

	@Override
	public String toString() {
		return "AcxUserStayInternal [stay=" + stay.toString() + ", deviceId="
				+ deviceId + ", feedback=" + feedback + ", state=" + state
				+ ", confidenceScore=" + confidenceScore + ", parentId="
				+ parentId + ", hasWifi=" + hasWifi + "]";
	}
}
