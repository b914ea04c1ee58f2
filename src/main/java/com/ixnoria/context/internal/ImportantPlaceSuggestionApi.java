/*
 * Talks to the server's important-place suggestion endpoints for one user: it fetches pending
 * suggestions as a list, and accepts or rejects a HOME or WORKPLACE suggestion by sending a
 * suggestion JSON whose place holds only an id (plus a name when accepting). Accept and reject
 * both build that body and pass it to one private sender, which picks the URL by suggestion type
 * and parses the reply as a single suggestion. Every call sends the token as a "TOKEN"
 * Authorization header. Results and every kind of failure reach the caller only through the
 * supplied callback.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.api.AcxServiceManager.AcxServerCallback;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxImportantPlaceSuggestion;
import com.ixnoria.context.api.model.AcxImportantPlaceSuggestion.AcxImportantPlaceSuggestionState;
import com.ixnoria.context.api.model.AcxImportantPlaceSuggestion.AcxImportantPlaceSuggestionType;
import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.api.model.internal.AcxErrorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportantPlaceSuggestionApi {

	static final String TAG = ImportantPlaceSuggestionApi.class.getSimpleName();

	/**
	 * Get pending Important Place suggestions.
	 * 
	 * @param userId
	 *            the userId.
	 * @param token
	 *            the token.
	 * @param callback
	 *            receives a list of suggestions.
	 */
	public static void getImportantPlaceSuggestions(long userId, String token, final AcxServerCallback<List<AcxImportantPlaceSuggestion>> callback)
			throws IllegalArgumentException {
		// All arguments are checked before any header, query or request is built.
		Preconditions.requireNonNegative(userId, "userId");
		Preconditions.requireNonNull(token, "token");
		Preconditions.requireNonNull(callback, "callback");

		final String path = String.format(Locale.US, "/users/%d/important-place-suggestions/", userId);
		final Map<String, Object> header = new HashMap<String, Object>();
		header.put("Authorization", "TOKEN " + token);

		// The "state=pending" query parameter limits the server's answer to suggestions that are
		// still pending.
		final Map<String, Object> query = new HashMap<String, Object>();
		query.put("state", "pending");

		final RestApi.ResponseListener httpCallback = new RestApi.ResponseListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				// A reply without the array yields a missingKey error, while an empty array yields
				// a successful empty list.
				final JSONArray jArr = jsonResponse.optJSONArray("important_place_suggestions");
				if (jArr != null) {
					try {
						// One malformed element makes parseSuggestions throw, so the caller gets a
						// jsonError and no partial list.
						callback.onSuccess(parseSuggestions(jArr));
					} catch (JSONException e) {
						callback.onError(AcxErrorFactory.jsonError(e.getMessage()));
					}
				} else {
					callback.onError(AcxErrorFactory.missingKey("important_place_suggestions"));
				}
			}

			@Override
			public void onError(AcxError error) {
				callback.onError(error);
			}
		};

		// The GET goes to the service domain's base URL and returns asynchronously; the callback
		// runs from RestApi's response handler.
		RestApi.getWithHeaders(path, header, query, httpCallback);
	}

	/**
	 * Accept an important place suggestion.
	 * 
	 * @param userId
	 *            the userId.
	 * @param token
	 *            the token.
	 * @param suggestionType
	 *            suggestion type
	 * @param placeId
	 *            place id
	 */
	public static void acceptSuggestion(long userId, String token, final AcxImportantPlaceSuggestionType suggestionType, long placeId, String placeName,
			final AcxServerCallback<AcxImportantPlaceSuggestion> callback) throws IllegalArgumentException {
		Preconditions.requireNonNegative(userId, "userId");
		Preconditions.requireNonNull(token, "token");
		Preconditions.requireNonNull(suggestionType, "suggestionType");
		// placeName is not checked and is passed to the place builder as given.
		Preconditions.requireNonNegative(placeId, "placeId");
		Preconditions.requireNonNull(callback, "callback");

		// The accepted suggestion carries only the place id and name, and its first builder
		// argument is null.
		final AcxPlace place = new AcxPlace.Builder().id(placeId).name(placeName).build();

		// acx suggestion
		final AcxImportantPlaceSuggestion suggestionAccepted = new AcxImportantPlaceSuggestion.Builder(null, place,
				AcxImportantPlaceSuggestionState.ACCEPTED).build();

		// Only a JSONException is caught here and reported to the callback. Anything else thrown
		// by the checks in sendSuggestionUpdate propagates to the caller.
		try {
			final JSONObject jObj = suggestionAccepted.toJson();
			sendSuggestionUpdate(userId, token, suggestionType, jObj, callback);
		} catch (JSONException e) {
			callback.onError(AcxErrorFactory.jsonError(e.getMessage()));
		}
	}

	/**
	 * Reject an important place suggestion.
	 * 
	 * @param userId
	 *            the userId.
	 * @param token
	 *            the token.
	 * @param suggestionType
	 *            suggestion type
	 * @param placeId
	 *            place id
	 */
	public static void rejectSuggestion(long userId, String token, final AcxImportantPlaceSuggestionType suggestionType, long placeId,
			final AcxServerCallback<AcxImportantPlaceSuggestion> callback) throws IllegalArgumentException {
		Preconditions.requireNonNegative(userId, "userId");
		Preconditions.requireNonNull(token, "token");
		Preconditions.requireNonNull(suggestionType, "suggestionType");
		Preconditions.requireNonNegative(placeId, "placeId");
		Preconditions.requireNonNull(callback, "callback");

		// Unlike acceptSuggestion, the rejected place carries only its id.
		final AcxPlace place = new AcxPlace.Builder().id(placeId).build();

		// acx suggestion
		final AcxImportantPlaceSuggestion suggestionRejected = new AcxImportantPlaceSuggestion.Builder(null, place,
				AcxImportantPlaceSuggestionState.REJECTED).build();

		try {
			final JSONObject jObj = suggestionRejected.toJson();
			sendSuggestionUpdate(userId, token, suggestionType, jObj, callback);
		} catch (JSONException e) {
			callback.onError(AcxErrorFactory.jsonError(e.getMessage()));
		}
	}

	// //////////////////////////// //
	// Private Methods //

	private static List<AcxImportantPlaceSuggestion> parseSuggestions(final JSONArray jArr) throws JSONException {
		// The same list is returned on both branches, so a null array gives an empty list rather
		// than null.
		List<AcxImportantPlaceSuggestion> suggestions = new ArrayList<AcxImportantPlaceSuggestion>();
		if (jArr != null) {
			JSONObject jObj;
			for (int i = 0; i < jArr.length(); i++) {
				// getJSONObject throws JSONException when an element is not an object, which
				// aborts the whole parse.
				jObj = jArr.getJSONObject(i);
				suggestions.add(AcxImportantPlaceSuggestion.fromJson(jObj));
			}
			return suggestions;
		} else {
			return suggestions;
		}

	}

	/**
	 * Send important place suggestion update
	 * <p>
	 * The correct suggestion URL will be used according to different suggestion type.
	 * 
	 * @param userId
	 *            user id
	 * @param token
	 *            token
	 * @param suggestionType
	 *            suggestion type
	 * @param body
	 *            PUT body
	 */
	private static void sendSuggestionUpdate(long userId, final String token, final AcxImportantPlaceSuggestionType suggestionType, final JSONObject body,
			final AcxServerCallback<AcxImportantPlaceSuggestion> callback) {
		// These checks repeat the public methods' checks because this method relies on every
		// argument being non-null.
		Preconditions.requireNonNegative(userId, "userId");
		Preconditions.requireNonNull(token, "token");
		Preconditions.requireNonNull(suggestionType, "suggestionType");
		Preconditions.requireNonNull(body, "body");
		Preconditions.requireNonNull(callback, "callback");

		// suggestionPath returns null for any type other than HOME or WORKPLACE, and that null is
		// checked before any request is built.
		final String path = suggestionPath(userId, suggestionType);
		Preconditions.requireNonNull(path, "suggestion path");

		final Map<String, Object> header = new HashMap<String, Object>();
		header.put("Authorization", "TOKEN " + token);

		final RestApi.ResponseListener httpCallback = new RestApi.ResponseListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				try {
					// The whole response body is parsed as one suggestion, with no wrapper key as
					// the GET uses. An empty success body reaches this point as an empty
					// JSONObject.
					callback.onSuccess(AcxImportantPlaceSuggestion.fromJson(jsonResponse));
				} catch (JSONException e) {
					callback.onError(AcxErrorFactory.jsonError(e.getMessage()));
				}
			}

			@Override
			public void onError(AcxError error) {
				callback.onError(error);
			}
		};

		// false sends the body uncompressed, unlike the device update.
		RestApi.put(path, header, null, body, false, httpCallback);

	}

	/**
	 * Get suggestion path according to suggestion type
	 */
	private static String suggestionPath(long userId, final AcxImportantPlaceSuggestionType suggestionType) {
		// For example, userId 7 with HOME gives "/users/7/important-place-suggestions/home/" and
		// WORKPLACE gives ".../workplace/". Any other type leaves path null.
		String path = null;
		switch (suggestionType) {
		case HOME:
			path = String.format(Locale.US, "/users/%d/important-place-suggestions/home/", userId);
			break;
		case WORKPLACE:
			path = String.format(Locale.US, "/users/%d/important-place-suggestions/workplace/", userId);
			break;
		default:
			break;
		}
		return path;
	}

}
