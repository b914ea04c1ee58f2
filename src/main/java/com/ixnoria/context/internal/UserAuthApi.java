/*
 * Sends the account lifecycle requests (create user, sign in, sign out) as JSON POSTs through
 * RestApi. Each carries a DeviceInfo snapshot tagged with the matching DeviceUpdater lifecycle
 * event. Creation and sign-in send a time-based salt plus a SHA-1 hex digest of app id, api key
 * and salt, never the api key itself. Sign-out sends a session token header instead. A failure
 * while building a body goes to the callback and no request is sent; server responses become a
 * UserSession or pass through as AcxError.
 */
package com.ixnoria.context.internal;

import android.content.Context;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.internal.DeviceInfo;
import com.ixnoria.context.api.model.internal.UserSession;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST APIs for user management. Requests carry device information.
 */
public class UserAuthApi {
	static final String logTag = UserAuthApi.class.getSimpleName();

    /**
     * Create user with ixnoria app id. URL will be "/apps/:appId/users/". Method: Post
     *
     * @param callback success -> {@link UserSession} error -> {@link AcxError }
     */
	public static void createUser(Context context, int appId, String apiKey, final AcxServiceManager.AcxServerCallback<UserSession> callback)
            throws IllegalArgumentException {
		Preconditions.requireNonNull(context, "context");
        Preconditions.requirePositive(appId, "appId");
        Preconditions.requireNonNull(apiKey, "apiKey");
        Preconditions.requireNonNull(callback, "callback");
        Logger.logFormatted(logTag, "[restapi] createUser: appId=%d", appId);

		// Locale.US keeps the digits ASCII whatever the device locale; appId 42 gives
		// "/apps/42/users/".
		String path = String.format(Locale.US, "/apps/%d/users/", appId);
		JSONObject body = new JSONObject();

        try {
            // The same salt string is both hashed into sig and sent beside it, so the two fields
            // in one body always match.
            String salt = generateSalt();
            String sig = computeSignature(appId, apiKey, salt);

            // Tagged CREATE_USER; signIn and signOut build the same structure with their own
            // event.
            DeviceInfo device = buildDevice(context, DeviceUpdater.LifeCycleEvent.CREATE_USER);
			Logger.writeLog(logTag, "[restapi] createUser: device=" + device.toJson().toString());

            body.put("salt", salt);
            body.put("sig", sig);
            body.put("device", device.toJson());
        } catch (JSONException e) {
            AcxError error = new AcxError.Builder(AcxError.AcxErrorType.JSON_EXCEPTION).message(e.getMessage()).build();
            callback.onError(error);
            return;
		} catch (NoSuchAlgorithmException e) {
			AcxError error = new AcxError.Builder(AcxError.AcxErrorType.ENCRYPTION_EXCEPTION).message(e.getMessage()).build();
            callback.onError(error);
            return;
        } catch (UnsupportedEncodingException e) {
			AcxError error = new AcxError.Builder(AcxError.AcxErrorType.ENCRYPTION_EXCEPTION).message(e.getMessage()).build();
            callback.onError(error);
            return;
		}

		RestApi.ResponseListener httpCallback = new RestApi.ResponseListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				try {
                    // The session must sit under the "user" key; if it is missing or not an
                    // object, getJSONObject throws and the caller gets a JSON_EXCEPTION error.
                    UserSession user = UserSession.fromJson(jsonResponse.getJSONObject("user"));
					Logger.writeLog(logTag, "[restapi] createUser onSuccess: user=" + user.toString());
                    // success
                    callback.onSuccess(user);
				} catch (JSONException e) {
                    AcxError error = new AcxError.Builder(AcxError.AcxErrorType.JSON_EXCEPTION).message(e.getMessage()).build();
					Logger.writeLog(logTag, "[restapi] createUser onError: json=" + error.getMessage());
                    callback.onError(error);       
				}
			}

			@Override
			public void onError(AcxError error) {
				Logger.writeLog(logTag, "[restapi] createUser onError: " + error.getMessage());
				callback.onError(error);
			}
		};
        // Null headers and query params, so this request carries no token; the body alone holds
        // salt, sig and device.
        RestApi.postWithHeaders(path, null, null, body, httpCallback);
    }

    private static String generateSalt() {
        // The current epoch time in milliseconds as a decimal string, e.g. 1234567890123 becomes
        // "1234567890123".
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * SHA-1 over app id, api key and salt, as a lowercase hex string.
     */
    private static String computeSignature(int appId, String apiKey, String salt)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The app id is hashed as its decimal text, not as int bytes: 42 contributes the
        // characters "42".
        String appIdString = String.valueOf(appId);

        // Updates run app id, then api key, then salt, and changing the order changes the digest.
        // SHA-1 yields 20 bytes, so the hex string has 40 characters. A NoSuchAlgorithmException
        // here reaches the caller as ENCRYPTION_EXCEPTION.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(appIdString.getBytes(), 0, appIdString.length());
        md.update(apiKey.getBytes(), 0, apiKey.length());
        md.update(salt.getBytes(), 0, salt.length());
        byte[] sha1hash = md.digest();

        return toHex(sha1hash);
    }

    /**
     * Emits two lowercase hex characters per byte, high nibble first, with no separators, so n
     * bytes become 2n characters.
     */
    private static String toHex(byte[] hash) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // The unsigned shift acts on the sign-extended int, and the mask keeps only bits 4-7
            // of the original byte: byte 0xAB (-85) gives 0xA.
            int halfbyte = (hash[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // Runs exactly twice. The first pass prints the high nibble and loads the low one, the
            // test 0 < 1 passes, the second pass prints the low nibble, and 1 < 1 stops, so 0xAB
            // yields "ab".
            do {
                // 0-9 map to '0'-'9' and 10-15 to 'a'-'f', so 0xA prints as 'a' and 0xF as 'f'.
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = hash[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * All three requests get their DeviceInfo here, differing only in the lifecycle event.
     */
    private static DeviceInfo buildDevice(Context context, DeviceUpdater.LifeCycleEvent deviceLifeCycle) {
        return DeviceInfo.create(context, deviceLifeCycle);
	}

	/**
     * User sign in with device info. URL will be "/apps/:appId/sign-in/".
     * Method: Post
     *
     * @param callback success -> {@link UserSession} error -> {@link AcxError}
     */
	public static void signIn(Context context, int appId, String apiKey, String ixnoriaUid, final AcxServiceManager.AcxServerCallback<UserSession> callback)
			throws IllegalArgumentException {
        Preconditions.requireNonNull(context, "context");
        Preconditions.requirePositive(appId, "appId");
        Preconditions.requireNonNull(apiKey, "apiKey");
        Preconditions.requireNonNull(ixnoriaUid, "ixnoriaUid");
        Preconditions.requireNonNull(callback, "callback");
        Logger.logFormatted(logTag, "[restapi] signIn: appId=%d ixnoriaUid=%s", appId, ixnoriaUid);

		// Same signing scheme as createUser, on the sign-in path: appId 42 gives
		// "/apps/42/sign-in/".
		String path = String.format(Locale.US, "/apps/%d/sign-in/", appId);
		JSONObject body = new JSONObject();

		try {
            String salt = generateSalt();
            String sig = computeSignature(appId, apiKey, salt);

            DeviceInfo device = buildDevice(context, DeviceUpdater.LifeCycleEvent.SIGN_IN);
			Logger.logWithThread(logTag, "[signIn] device=" + device.toJson().toString());

			// The body is createUser's body plus the given ixnoria_uid.
			body.put("ixnoria_uid", ixnoriaUid);
			body.put("salt", salt);
            body.put("sig", sig);
            body.put("device", device.toJson());
        } catch (JSONException e) {
            AcxError error = new AcxError.Builder(AcxError.AcxErrorType.JSON_EXCEPTION).message(e.getMessage()).build();
            callback.onError(error);
            return;
		} catch (NoSuchAlgorithmException e) {
			AcxError error = new AcxError.Builder(AcxError.AcxErrorType.ENCRYPTION_EXCEPTION).message(e.getMessage()).build();
            callback.onError(error);
            return;
        } catch (UnsupportedEncodingException e) {
			AcxError error = new AcxError.Builder(AcxError.AcxErrorType.ENCRYPTION_EXCEPTION).message(e.getMessage()).build();
            callback.onError(error);
            return;
		}

		RestApi.ResponseListener httpCallback = new RestApi.ResponseListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				try {
                    // Expects the same "user" object as createUser and fails with JSON_EXCEPTION
                    // the same way when it is absent.
                    UserSession user = UserSession.fromJson(jsonResponse.getJSONObject("user"));
					Logger.writeLog(logTag, "[restapi] signIn onSuccess: user=" + user.toString());
                    // success
                    callback.onSuccess(user);
				} catch (JSONException e) {
                    AcxError error = new AcxError.Builder(AcxError.AcxErrorType.JSON_EXCEPTION).message(e.getMessage()).build();
					Logger.writeLog(logTag, "[restapi] signIn onError: json=" + error.getMessage());
                    callback.onError(error);
				}
			}

			@Override
			public void onError(AcxError error) {
                Logger.writeLog(logTag, "[restapi] signIn onError: " + error.getMessage());
				callback.onError(error);
			}
		};
		RestApi.postWithHeaders(path, null, null, body, httpCallback);
	}

	/**
	 * Sign out for the user. Method: POST
	 */
	public static void signOut(Context context, long userId, String token, final AcxServiceManager.AcxServerCallback<Void> callback) {
        Preconditions.requireNonNull(context, "context");
        Preconditions.requirePositive(userId, "userId");
        Preconditions.requireNonNull(token, "token");
        Preconditions.requireNonNull(callback, "callback");
        Logger.logFormatted(logTag, "[restapi] signOut: userId=%d", userId);

		// userId must be positive and goes into the path, e.g. 7 gives "/users/7/sign-out/".
		String path = String.format(Locale.US, "/users/%d/sign-out/", userId);
		Map<String, Object> headerParams = new HashMap<String, Object>();
        // The header value is the literal prefix "TOKEN " followed by the session token.
        headerParams.put("Authorization", "TOKEN " + token);

		JSONObject body = new JSONObject();

        // No salt or sig here; the body holds only the device snapshot tagged SIGN_OUT.
        try {
            DeviceInfo device = buildDevice(context, DeviceUpdater.LifeCycleEvent.SIGN_OUT);
        	body.put("device", device.toJson());
        } catch (JSONException e) {
            AcxError error = new AcxError.Builder(AcxError.AcxErrorType.JSON_EXCEPTION).message(e.getMessage()).build();
            callback.onError(error);
        	return;
        }

		RestApi.ResponseListener httpCallback = new RestApi.ResponseListener() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
                Logger.writeLog(logTag, "[restapi] signOut onSuccess");
                // The response body is not read; any success is reported as a null Void.
                callback.onSuccess(null);
            }

			@Override
			public void onError(AcxError error) {
                Logger.writeLog(logTag, "[restapi] signOut onError: " + error.getMessage());
				callback.onError(error);
			}
		};

		// Unlike the signed requests, this passes the header map; query params stay null.
		RestApi.postWithHeaders(path, headerParams, null, body, httpCallback);
	}
}
