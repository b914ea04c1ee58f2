/*
 * Sends one authenticated PUT that replaces a user's device record with the JSON of a DeviceInfo,
 * then turns the server's reply back into a DeviceInfo for the caller. Failures while building the
 * body, a reply without a "device" object, a reply that cannot be parsed, and transport or HTTP
 * errors from RestApi are all passed to callback.onError.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.api.AcxServiceManager.AcxServerCallback;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.internal.AcxErrorFactory;
import com.ixnoria.context.api.model.internal.DeviceInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceApi {
	
	static final String TAG = DeviceApi.class.getSimpleName();

	/**
	 * Update a device.
	 * 
	 * @param userId
	 *            the user ID
	 * @param token
	 *            the access token of the user
	 * @param device
	 *            the device
	 * @param callback
	 *            the callback
	 * @throws IllegalArgumentException
	 *             if any of required parameters is null or empty
	 */
	public static void updateDevice(final long userId, final long deviceId, final String token, final DeviceInfo device,
			final AcxServerCallback<DeviceInfo> callback) throws IllegalArgumentException {
		Preconditions.requireNonNegative(userId, "userId");
		Preconditions.requireNonNegative(deviceId, "deviceId");
		Preconditions.requireNonNull(token, "token");
		Preconditions.requireNonNull(device, "device");
		Preconditions.requireNonNull(callback, "callback");

		JSONObject body = new JSONObject();
		try {
			// If the device cannot be serialised, the error goes to the callback and the method
			// returns, so no request is sent.
			body.put("device", device.toJson());
		} catch (JSONException e) {
			callback.onError(AcxErrorFactory.jsonError(e.getMessage()));
			return;
		}
		// Locale.US keeps the ids as plain ASCII digits whatever the device locale is; userId 12
		// and deviceId 34 give "/users/12/devices/34/".
		final String path = String.format(Locale.US, "/users/%d/devices/%d/", userId, deviceId);
		Map<String, Object> header = new HashMap<String, Object>();
		header.put("Authorization", "TOKEN " + token);

		final RestApi.ResponseListener httpCallback = new RestApi.ResponseListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {

				// optJSONObject gives null when the key is absent or not an object. RestApi turns
				// an empty success body into an empty JSONObject, so an empty reply ends in the
				// missingKey error.
				final JSONObject jObj = jsonResponse.optJSONObject("device");
				if (jObj != null) {
					try {
						final DeviceInfo updatedDevice = DeviceInfo.fromJson(jObj);
						callback.onSuccess(updatedDevice);
					} catch (JSONException e) {
						callback.onError(AcxErrorFactory.jsonError(e.getMessage()));
					}
				} else {
					callback.onError(AcxErrorFactory.missingKey("device"));
				}
			}

			@Override
			public void onError(AcxError error) {
				callback.onError(error);
			}
		};

		Logger.writeLog(TAG, "[devices] body=" + body.toString());
		// The true flag makes RestApi compress the request body.
		RestApi.put(path, header, null, body, true, httpCallback);
	}

}
