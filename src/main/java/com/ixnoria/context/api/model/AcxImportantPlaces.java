package com.ixnoria.context.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User's important places: homes, workplaces, and the places where the user stays the longest time.
 *
 */
public final class AcxImportantPlaces implements Parcelable {
	/* ****************************************************************************
	 * Constants
	 ******************************************************************************/
	static final String TAG = AcxImportantPlaces.class.getSimpleName();
	/**
	 * fromJson reads these keys with getJSONArray, so all three must be present.
	 */
	public final static String JSON_KEY_HOMES="homes";
	public final static String JSON_KEY_WORKPLACES="workplaces";
	public final static String JSON_KEY_MOST_STAYED_PLACES="most_stayed_places";
	
	/* ****************************************************************************
	 * Builder
	 ******************************************************************************/
	/**
	 * Builder class for {@link AcxImportantPlaces}, which contains a list of most stayed places, a list user
	 * homes, and a list of workplaces.
	 *
	 */
	public static class Builder
	{
		private List<AcxPlaceStatistics> homes;
		private List<AcxPlaceStatistics> workplaces;
		private List<AcxPlaceStatistics> mostStayedPlaces;
		
		/**
		 * Constructor
		 */
		public Builder()
		{
		}
		
		/**
		 * User's home statistics list.
		 * 
		 * @param placeStatisticsList user's home statistics list
		 * @return current {@link Builder}
		 */
		public Builder homeStatisticsList(List<AcxPlaceStatistics> placeStatisticsList)
		{
			// Copies the caller's list, so later changes to that list do not reach the built
			// object. A null argument makes the ArrayList constructor throw NullPointerException.
			homes = new ArrayList<AcxPlaceStatistics>(placeStatisticsList);
			return this;
		}
		
		/**
		 * User's workplace statistics list
		 * 
		 * @param placeStatisticsList user's workplace statistics list
		 * @return current {@link Builder}
		 */
		public Builder workplaceStatisticsList(List<AcxPlaceStatistics> placeStatisticsList)
		{
			// Copied, with the same null rule as homeStatisticsList.
			workplaces = new ArrayList<AcxPlaceStatistics>(placeStatisticsList);
			return this;
		}
		
		/**
		 * User's most stayed places statistics list
		 * 
		 * @param placeStatisticsList user's most stayed places statistics list
		 * @return current {@link Builder}
		 */
		public Builder mostStayedPlaceStatisticsList(List<AcxPlaceStatistics> placeStatisticsList)
		{
			// Copied, with the same null rule as homeStatisticsList.
			mostStayedPlaces = new ArrayList<AcxPlaceStatistics>(placeStatisticsList);
			return this;
		}
		
		/**
		 * Construct a new {@link AcxImportantPlaces} object.
		 * 
		 * @return a new {@link AcxImportantPlaces} object.
		 */
		public AcxImportantPlaces build()
		{
			return new AcxImportantPlaces(this);
		}
	}
	
	/* ****************************************************************************
	 * Fields
	 ******************************************************************************/
	private final List<AcxPlaceStatistics> homes;
	private final List<AcxPlaceStatistics> workplaces;
	private final List<AcxPlaceStatistics> mostStayedPlaces;
	
	/* ****************************************************************************
	 * Constructors
	 ******************************************************************************/
	private AcxImportantPlaces(Builder builder)
	{
		// Lists never set on the builder become empty lists. Every field is therefore non-null
		// after construction, and toString can call size() without a check.
		if(builder.homes == null)
		{
			homes = new ArrayList<AcxPlaceStatistics>();
		}
		else
		{
			homes = builder.homes;
		}
		
		if(builder.workplaces == null)
		{
			workplaces = new ArrayList<AcxPlaceStatistics>();
		}
		else
		{
			workplaces = builder.workplaces;
		}
		
		if(builder.mostStayedPlaces == null)
		{
			mostStayedPlaces = new ArrayList<AcxPlaceStatistics>();
		}
		else
		{
			mostStayedPlaces = builder.mostStayedPlaces;
		}
	}
	
	/* ****************************************************************************
	 * Public APIs
	 ******************************************************************************/
	/**
	 * Get home statistics list of a user.
	 * 
	 * @return home statistics list of a user.
	 */
	public List<AcxPlaceStatistics> getHomeStatisticsList()
	{
		// Returns the stored list itself, not a copy. Changes made through it alter this object,
		// including its equals and hashCode.
		return homes;
	}
	
	/**
	 * Get workplace statistics list of a user.
	 * 
	 * @return workplace statistics list of a user.
	 */
	public List<AcxPlaceStatistics> getWorkplaceStatisticsList()
	{
		return workplaces;
	}
	
	/**
	 * Get most stayed places statistics list of a user.
	 * 
	 * @return most stayed places statistics list of a user.
	 */
	public List<AcxPlaceStatistics> getMostStayedPlaceStatisticsList()
	{
		return mostStayedPlaces;
	}
	
	/**
	 * Convert the {@link AcxImportantPlaces} to a JSON object.
	 * 
	 * @return the JSON information
	 * @throws JSONException if there is exception
	 */
	public JSONObject toJson() throws JSONException
	{
		JSONObject jObj = new JSONObject();
		
		// Empty lists are written as empty arrays, not left out. The output therefore always
		// carries all three keys that fromJson requires.
		jObj.put(JSON_KEY_HOMES, toJsonArray(homes));
		jObj.put(JSON_KEY_WORKPLACES, toJsonArray(workplaces));
		jObj.put(JSON_KEY_MOST_STAYED_PLACES, toJsonArray(mostStayedPlaces));
		
		return jObj;
	}
	
	private JSONArray toJsonArray(List<AcxPlaceStatistics> statsList) throws JSONException
	{
		JSONArray jArr = new JSONArray();
		if(statsList != null)
		{
			for(AcxPlaceStatistics stats : statsList)
			{
				jArr.put(stats.toJson());
			}
		}
		return jArr;
	}
	
	/**
	 * Parse {@link AcxImportantPlaces} from JSON object.
	 * 
	 * @param jObj JSON information
	 * @return {@link AcxImportantPlaces} object built from JSON information, or null if jObj is null
	 * @throws JSONException if there is exception
	 */
	public static AcxImportantPlaces fromJson(JSONObject jObj) throws JSONException
	{
		if(jObj == null)
		{
			return null;
		}
		
		// getJSONArray throws JSONException if a key is missing or is not an array. An empty array
		// gives an empty list.
		List<AcxPlaceStatistics> homeStats = fromJsonArray(jObj.getJSONArray(JSON_KEY_HOMES));
		List<AcxPlaceStatistics> workplaceStats = fromJsonArray(jObj.getJSONArray(JSON_KEY_WORKPLACES));
		List<AcxPlaceStatistics> mostStayedPlaceStats = fromJsonArray(jObj.getJSONArray(JSON_KEY_MOST_STAYED_PLACES));
		
		return new Builder()
			.homeStatisticsList(homeStats)
			.workplaceStatisticsList(workplaceStats)
			.mostStayedPlaceStatisticsList(mostStayedPlaceStats)
			.build();
	}
	
	private static List<AcxPlaceStatistics> fromJsonArray(JSONArray jArr) throws JSONException
	{
		List<AcxPlaceStatistics> statsList = new ArrayList<AcxPlaceStatistics>();
		if(jArr != null)
		{
			for(int i=0;i<jArr.length();i++)
			{
				// getJSONObject throws if an element is not an object, so a single bad element
				// fails the whole parse.
				statsList.add(AcxPlaceStatistics.fromJson(jArr.getJSONObject(i)));
			}
		}
		
		return statsList;
	}

	/* ****************************************************************************
	 * Parcelable
	 ******************************************************************************/
	/**
     * Constructor
     * 
     * @param in parcel input
     */
    public AcxImportantPlaces(Parcel in) {
		// Reads must match the write order in writeToParcel: homes, workplaces, most stayed
		// places. Each list is created first because readTypedList fills the list it is given.
		homes = new ArrayList<AcxPlaceStatistics>();
		in.readTypedList(homes, AcxPlaceStatistics.CREATOR);
		
		workplaces = new ArrayList<AcxPlaceStatistics>();
		in.readTypedList(workplaces, AcxPlaceStatistics.CREATOR);
		
		mostStayedPlaces = new ArrayList<AcxPlaceStatistics>();
		in.readTypedList(mostStayedPlaces, AcxPlaceStatistics.CREATOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order fixes the parcel layout; keep it in step with the Parcel constructor.
        dest.writeTypedList(homes);
        dest.writeTypedList(workplaces);
        dest.writeTypedList(mostStayedPlaces);
    }

    /**
     * This field is needed for Android to be able to create new objects,
     * individually or as arrays.
     */
    public static final Creator<AcxImportantPlaces> CREATOR = new Creator<AcxImportantPlaces>() {
        public AcxImportantPlaces createFromParcel(Parcel source) {
            return new AcxImportantPlaces(source);
        }

        public AcxImportantPlaces[] newArray(int size) {
            return new AcxImportantPlaces[size];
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
		sb.append(AcxImportantPlaces.class.getSimpleName());
		sb.append("[");
		sb.append("#homes=");
		sb.append(homes.size());
		sb.append(",#workplaces=");
		sb.append(workplaces.size());
		sb.append(",#mostStayed=");
		sb.append(mostStayedPlaces.size());
		sb.append("]");
		
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// An empty ArrayList hashes to 1. An object with three empty lists therefore hashes to
		// 31*(31*(31*1+1)+1)+1 = 30784.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((homes == null) ? 0 : homes.hashCode());
		result = prime * result
				+ ((mostStayedPlaces == null) ? 0 : mostStayedPlaces.hashCode());
		result = prime * result
				+ ((workplaces == null) ? 0 : workplaces.hashCode());
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		// List equality is element by element and order-sensitive, so the same places in a
		// different order are not equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AcxImportantPlaces other = (AcxImportantPlaces) obj;
		if (homes == null) {
			if (other.homes != null)
				return false;
		} else if (!homes.equals(other.homes))
			return false;
		if (mostStayedPlaces == null) {
			if (other.mostStayedPlaces != null)
				return false;
		} else if (!mostStayedPlaces.equals(other.mostStayedPlaces))
			return false;
		if (workplaces == null) {
			if (other.workplaces != null)
				return false;
		} else if (!workplaces.equals(other.workplaces))
			return false;
		return true;
	}
}
