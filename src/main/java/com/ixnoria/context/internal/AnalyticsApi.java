package com.ixnoria.context.internal;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads analytics events synchronously.
 */
public class AnalyticsApi {

	static final String TAG = AnalyticsApi.class.getSimpleName();

	/**
	 * Uploads the accumulated analytics events to the server.
	 * 
	 * @param appId
	 *            the application ID
	 * @param userId
	 *            the user ID
	 * @param deviceId
	 *            the device ID
	 * @param token
	 *            the access token of the user
	 * @param data
	 *            the JSON array of JSON objects, e.g. [{metric content},{metric content},{metric content}]
	 * @throws JSONException
	 *             if the request body cannot be built
	 */
	public static ApiResponse postAnalyticsEvents(final int appId, final long userId, final long deviceId, final String token, final JSONArray data)
			throws JSONException, ApiException {

		Logger.logWithThread(TAG, "[restapi] POST analytics metrics.");
		Preconditions.requireNonNegative(userId, "userId");
		Preconditions.requireNonNull(token, "token");
		Preconditions.requireNonNull(data, "data");

		// With appId 3, userId 42 and deviceId 7 the path is
		// "/apps/3/users/42/devices/7/analytics-events/". Locale.US keeps the digits ASCII.
		final String path = String.format(Locale.US, "/apps/%d/users/%d/devices/%d/analytics-events/", appId, userId, deviceId);
		final Map<String, Object> header = new HashMap<String, Object>();
		header.put("Authorization", "TOKEN " + token);

		// data is modified in place. If tagging fails partway, the failure is only logged and the
		// events are still sent, some tagged and some not.
		try {
			addTempDeviceId(data);
		} catch (JSONException e) {
			Logger.writeLog(TAG, "[restapi] JSON error while adding temp device ID, skip adding.");
		}
		final JSONObject bodyJsonObj = new JSONObject();
		bodyJsonObj.put("events", data);

		// Compressed synchronous POST. ApiException propagates to the caller.
		return RestApi.postSync(path, header, null, bodyJsonObj, true);
	}

	/**
	 * Adds the manager's device ID under "tempDeviceId" in each event's "content" object, and only
	 * while not logged in.
	 */
	private static void addTempDeviceId(JSONArray jArr) throws JSONException {
		final HttpConnectionManager httpConnectionManager = HttpConnectionManager.getInstance();

		// if needed, add a temporary device ID into each event's content
		if (httpConnectionManager.isNotLoggedIn()) {
			final String deviceId = httpConnectionManager.getDeviceId();
			Logger.writeLog(TAG, "[metrics] add temporary device ID : " + deviceId);
			JSONObject jObj;
			String contentKey = "content";
			// Each element must be a JSON object, otherwise getJSONObject throws and tagging stops
			// at that element.
			for (int i = 0; i < jArr.length(); i++) {
				jObj = jArr.getJSONObject(i);
				JSONObject contentJObj = jObj.optJSONObject(contentKey);

				if (contentJObj == null) {
					contentJObj = new JSONObject();
					contentJObj.put("tempDeviceId", deviceId);
					jObj.put(contentKey, contentJObj);
				} else {
					contentJObj.put("tempDeviceId", deviceId);
				}
			}
		} else {
			Logger.writeLog(TAG, "[metrics] does not need temporary device ID.");
		}
	}

}
