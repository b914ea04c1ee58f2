/*
 * Holds one important-place suggestion made of a kind (home or workplace), a place and a review
 * state, and converts it between objects, JSON and Android parcels. Both enums turn their
 * lower-case string codes into constants through a lookup map, and these codes are what JSON and
 * parcels store. Instances are made through the Builder, fromJson, or the parcel constructor. The
 * parcel constructor reads fields in the exact order writeToParcel writes them: type code, place,
 * state code.
 */
package com.ixnoria.context.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnoria.context.internal.Preconditions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suggestion of an important place, such as a home or a workplace.
 *
 */
public final class AcxImportantPlaceSuggestion implements Parcelable {
	/* ****************************************************************************
	 * Constant
	 ******************************************************************************/
	public static final String JSON_KEY_TYPE = "type";
	public static final String JSON_KEY_PLACE = "place";
	public static final String JSON_KEY_STATE = "state";
	
	/* ****************************************************************************
	 * Enum
	 ******************************************************************************/
	public enum AcxImportantPlaceSuggestionState
	{
		PENDING("pending"),
		ACCEPTED("accepted"),
		REJECTED("rejected"),
		UNKNOWN("unknown");
		
		/**
		 * Maps each lower-case code to its constant so that fromCode is a single lookup. The
		 * static block fills it from values(), so a new constant is found without further changes.
		 */
		private static final HashMap<String, AcxImportantPlaceSuggestionState> byCode = new HashMap<String, AcxImportantPlaceSuggestionState>();
		private String code;
	
		static
		{
			for(AcxImportantPlaceSuggestionState state : values())
			{
				byCode.put(state.getCode(), state);
			}
		}
		
		/**
		 * Null stays null, so an absent code is kept apart from an unrecognised one. Any other
		 * string that matches no code maps to UNKNOWN; for example "accepted" gives ACCEPTED and
		 * "archived" gives UNKNOWN.
		 */
		public static AcxImportantPlaceSuggestionState fromCode(String code) {
			if(code == null)
			{
				return null;
			}
			
			AcxImportantPlaceSuggestionState state = byCode.get(code);
			if(state == null)
			{
				return UNKNOWN;
			}
			else
			{
				return state;
			}
		}
		
		private AcxImportantPlaceSuggestionState(String code)
		{
			this.code = code;
		}

		public String getCode()
		{
			return code;
		}
	}
	
	public enum AcxImportantPlaceSuggestionType
	{
		HOME("home"),
		WORKPLACE("workplace"),
		UNKNOWN("unknown");
		
		private static final HashMap<String, AcxImportantPlaceSuggestionType> byCode = new HashMap<String, AcxImportantPlaceSuggestionType>();
		private String code;
	
		static
		{
			for(AcxImportantPlaceSuggestionType type : values())
			{
				byCode.put(type.getCode(), type);
			}
		}
		
		/**
		 * Same rules as the state lookup: null gives null, an unrecognised code gives UNKNOWN, and
		 * for example "workplace" gives WORKPLACE.
		 */
		public static AcxImportantPlaceSuggestionType fromCode(String code) {
			if(code == null)
			{
				return null;
			}
			
			AcxImportantPlaceSuggestionType type = byCode.get(code);
			if(type == null)
			{
				return UNKNOWN;
			}
			else
			{
				return type;
			}
		}
	
		private AcxImportantPlaceSuggestionType(String code)
		{
			this.code = code;
		}
	
		public String getCode()
		{
			return code;
		}
	}
	
	/* ****************************************************************************
	 * Builder
	 ******************************************************************************/
	/**
	 * Builder class for {@link AcxImportantPlaceSuggestion}, which contains the information of a
	 * suggestion, including type of suggestion, the suggested place, and the state of a suggestion.
	 *
	 */
	public static class Builder
	{
		private AcxImportantPlaceSuggestionType type;
		private AcxPlace place;
		private AcxImportantPlaceSuggestionState state;
		
		/**
		 * Only place and state are checked with Preconditions, so type may be null; toJson,
		 * writeToParcel and hashCode all handle a null type.
		 */
		public Builder(AcxImportantPlaceSuggestionType type, AcxPlace place, AcxImportantPlaceSuggestionState state)
		{
			Preconditions.requireNonNull(place, "place");
			Preconditions.requireNonNull(state, "state");
			
			this.type = type;
			this.place = place;
			this.state = state;
		}
		
		public AcxImportantPlaceSuggestion build()
		{
			return new AcxImportantPlaceSuggestion(this);
		}

	}
	
	/* ****************************************************************************
	 * Fields
	 ******************************************************************************/
	private final AcxImportantPlaceSuggestionType type;
	private final AcxPlace place;
	private final AcxImportantPlaceSuggestionState state;
	
	/* ****************************************************************************
	 * Constructors
	 ******************************************************************************/
	private AcxImportantPlaceSuggestion(Builder builder)
	{
		this.type = builder.type;
		this.place = builder.place;
		this.state = builder.state;
	}
	
	/* ****************************************************************************
	 * Public APIs
	 ******************************************************************************/
	
	/**
	 * Get the suggested type: home or workplace.
	 * 
	 * @return the suggested type
	 */
	public AcxImportantPlaceSuggestionType getType()
	{
		return type;
	}
	
	/**
	 * Get the suggested place.
	 * 
	 * @return the suggested place
	 */
	public AcxPlace getPlace()
	{
		return place;
	}
	
	/**
	 * Get the state of the suggestion.
	 * 
	 * @return the state of the suggestion
	 */
	public AcxImportantPlaceSuggestionState getState()
	{
		return state;
	}
	
	/**
	 * Convert the information of suggestions in to a JSON object.
	 * 
	 * @return the JSON information
	 * @throws JSONException if there is an exception
	 */
	public JSONObject toJson() throws JSONException {

		JSONObject jObj = new JSONObject();

		// A key is written only when its value is non-null, so a null type leaves "type" out of
		// the output.
		if(type != null)
		{
			jObj.put(JSON_KEY_TYPE, type.getCode());
		}
		
		if(place != null)
		{
			// The place is nested as its own JSON object rather than as a code string.
			jObj.put(JSON_KEY_PLACE, place.toJson());
		}
		
		if(state != null)
		{
			jObj.put(JSON_KEY_STATE, state.getCode());
		}
		return jObj;
	}
	
	/**
	 * Parse the information of {@link AcxImportantPlaceSuggestion} from JSON object.
	 * 
	 * @param jObj JSON information
	 * @return the parsed {@link AcxImportantPlaceSuggestion}, or null if jObj is null
	 * @throws JSONException if there is an exception
	 */
	public static AcxImportantPlaceSuggestion fromJson(JSONObject jObj) throws JSONException {
		if(jObj == null)
		{
			return null;
		}
		
		// optString returns the library's default string for a missing key, and that default
		// matches no code here, so a missing "type" or "state" becomes UNKNOWN rather than null.
		AcxImportantPlaceSuggestionType type = AcxImportantPlaceSuggestionType.fromCode(jObj.optString(JSON_KEY_TYPE));
		// optJSONObject returns null when "place" is missing or is not an object, and the result
		// is passed straight on to AcxPlace.fromJson.
		AcxPlace place = AcxPlace.fromJson(jObj.optJSONObject(JSON_KEY_PLACE));
		AcxImportantPlaceSuggestionState state = AcxImportantPlaceSuggestionState.fromCode(jObj.optString(JSON_KEY_STATE));
		
		return new AcxImportantPlaceSuggestion.Builder(type, place, state).build();
	}
	
	/* ****************************************************************************
	 * Parcelable
	 ******************************************************************************/
	/**
	 * Constructor
	 * 
	 * @param in parcel input
	 */
	public AcxImportantPlaceSuggestion(Parcel in) {
		// Reads must follow the same order as the writes in writeToParcel; swapping any two would
		// mix up the type code, the place and the state code.
		type = AcxImportantPlaceSuggestionType.fromCode(in.readString());
		place = (AcxPlace) in.readParcelable(AcxPlace.class.getClassLoader());
		state = AcxImportantPlaceSuggestionState.fromCode(in.readString());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents() {
		// Returns 0 because no field needs special parcel handling, such as a file descriptor.
		return 0;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null type is written as a null string; on reading, fromCode(null) gives null again, so
		// a missing type stays null after a parcel round trip.
		dest.writeString(type == null ? null : type.getCode());
		// Delegates to AcxPlace's own Parcelable writing, passing on the caller's flags; the
		// reader uses AcxPlace's class loader to rebuild it.
		dest.writeParcelable(place, flags);
		dest.writeString(state.getCode());
	}
	
	/**
	 * This field is needed for Android to be able to create new objects, individually or as arrays.
	 */
	public static final Creator<AcxImportantPlaceSuggestion> CREATOR = new Creator<AcxImportantPlaceSuggestion>() {
		// Used by Android to rebuild an instance through the parcel constructor.
		public AcxImportantPlaceSuggestion createFromParcel(Parcel source) {
			return new AcxImportantPlaceSuggestion(source);
		}
		
		public AcxImportantPlaceSuggestion[] newArray(int size) {
			return new AcxImportantPlaceSuggestion[size];
		}
	};
	
	/* ****************************************************************************
	 * Object Methods
	 ******************************************************************************/
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(AcxImportantPlaceSuggestion.class.getSimpleName());
		sb.append("[");
		sb.append("type=");
		sb.append(type);
		sb.append(",place=");
		// place and state are turned to text with toString, while type is appended directly, so a
		// null type prints as "null".
		sb.append(place.toString());
		sb.append(",state=");
		sb.append(state.toString());
		sb.append("]");
		
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Combines the three fields with the multiplier 31 and uses 0 for null fields. It uses the
		// same fields as equals, so equal suggestions always give the same hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((place == null) ? 0 : place.hashCode());
		result = prime * result + ((state == null) ? 0 : state.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, not a subclass, for two suggestions to be equal.
		if (getClass() != obj.getClass())
			return false;
		AcxImportantPlaceSuggestion other = (AcxImportantPlaceSuggestion) obj;
		if (place == null) {
			if (other.place != null)
				return false;
		} else if (!place.equals(other.place))
			return false;
		// Enum constants are single instances, so comparing state and type with != is enough and
		// also covers null.
		if (state != other.state)
			return false;
		if (type != other.type)
			return false;
		return true;
	}
}
