/*
 * Fetches a user's important places with one authenticated asynchronous GET and passes the
 * "important_places" object to the callback as AcxImportantPlaces. If that object is missing,
 * cannot be parsed, or the request fails, the callback gets an AcxError instead. The token is sent
 * as a "TOKEN" Authorization header.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.api.AcxServiceManager.AcxServerCallback;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxImportantPlaces;
import com.ixnoria.context.api.model.internal.AcxErrorFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportantPlacesApi {

	static final String TAG = ImportantPlacesApi.class.getSimpleName();

	/**
	 * Get important places of the given user
	 * <p>
	 * rest API endpoint: /users/#/important-places/
	 * 
	 * @param userId
	 * @param token
	 * @param callback
	 */
	public static void getImportantPlaces(final long userId, final String token, final AcxServerCallback<AcxImportantPlaces> callback) {
		Logger.logWithThread(TAG, "[restapi] GET important places.");
		Preconditions.requireNonNegative(userId, "userId");
		Preconditions.requireNonNull(token, "token");

		// Locale.US keeps the id in ASCII digits; userId 5 gives "/users/5/important-places/".
		final String path = String.format(Locale.US, "/users/%d/important-places/", userId);
		final Map<String, Object> header = new HashMap<String, Object>();
		header.put("Authorization", "TOKEN " + token);

		final RestApi.ResponseListener httpCallback = new RestApi.ResponseListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				// optJSONObject returns null when the key is absent or not an object, and an empty
				// success body becomes {} in RestApi. Both cases lead to the missingKey error.
				final JSONObject jObj = jsonResponse.optJSONObject("important_places");
				if (jObj != null) {
					try {
						callback.onSuccess(AcxImportantPlaces.fromJson(jObj));
					} catch (JSONException e) {
						callback.onError(AcxErrorFactory.jsonError(e.getMessage()));
					}
				} else {
					callback.onError(AcxErrorFactory.missingKey("important_places"));
				}
			}

			@Override
			public void onError(AcxError error) {
				callback.onError(error);
			}
		};

		// The request has no query parameters, so null is passed and RestApi skips adding them.
		RestApi.getWithHeaders(path, header, null, httpCallback);

	}

}
