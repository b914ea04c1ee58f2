package com.ixnoria.context.internal;

import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.api.model.AcxError.AcxErrorType;
import com.ixnoria.context.api.model.internal.AcxDomain;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API to call REST endpoints.
 * 
 */
public final class RestApi {
	
	/**
	 * Log tag shared by every message this class writes.
	 */
	static final String TAG = RestApi.class.getSimpleName();

	/**
	 * Receives the outcome of one request. The adapter from toResponseCallback calls exactly one
	 * of these methods for each outcome it is handed.
	 */
	public interface ResponseListener {
		/** indicates success */
		void onSuccess(JSONObject response);

		/** indicates error */
		void onError(AcxError error);
	}

	/**
	 * get
	 * 
	 * @param uriOrPath
	 *            uri or path to GET
	 * @param params
	 *            key-value pairs to add to the query string parameters
	 * @param listener
	 *            the response listener
	 */
	public static void get(final String uriOrPath, final Map<String, Object> params, final ResponseListener listener) {
		// Unlike getWithHeaders, get rejects a null params map. Pass an empty map when there are
		// no query parameters.
		Preconditions.requireNonNull(uriOrPath, "uriOrPath");
		Preconditions.requireNonNull(params, "queryParams");
		Preconditions.requireNonNull(listener, "listener");

		// Get HTTP client instance, add auth params, add query params
		final ApiClient client = HttpConnectionManager.getInstance().getHttpClient();
		// Both timeouts are 60000 ms (60 s), the same for every verb in this class.
		final ApiRequest request = client.get(uriOrPath).setReadTimeout(60000).setConnectTimeout(
				60000);
		// get and post use the shared client and attach auth params themselves. The other methods
		// build a fresh client through createClient and add no auth params, so their callers must
		// supply auth in the headers.
		HttpConnectionManager.getInstance().addAuthParams(request);
		request.addParams(params);

		// Send request asynchronously and get result via callback
		HttpConnectionManager.getInstance().sendAsync(request, toResponseCallback(listener));
	}

	/**
	 * GET
	 * 
	 * @param headerParams
	 *            key-value pairs to add as the header parameters, can be null
	 * @param queryParams
	 *            key-value pairs to add to the query string parameter, can be
	 *            null
	 * @param callback
	 */
	public static void getWithHeaders(final String uriOrPath, final Map<String, Object> headerParams,
			final Map<String, Object> queryParams, final ResponseListener callback) {
		// Logging runs before the null checks, so a null uri is logged as "null" and then
		// rejected.
		Logger.logWithThread(TAG, "[restapi] GET uri=" + uriOrPath);
		Preconditions.requireNonNull(uriOrPath, "uriOrPath");
		Preconditions.requireNonNull(callback, "callback");

		// Create a http client instance for the service base URL
		final ApiClient client = createClient();

		// Create the request object
		final ApiRequest request = client.get(uriOrPath).setReadTimeout(60000).setConnectTimeout(
				60000);
		// Null header or query maps are skipped rather than rejected.
		if (headerParams != null) {
			request.addHeaders(headerParams);
		}
		if (queryParams != null) {
			request.addParams(queryParams);
		}

		// Send request asynchronously and get result via callback
		HttpConnectionManager.getInstance().sendAsync(request, toResponseCallback(callback));
	}

	/**
	 * post
	 * 
	 * @param uriOrPath
	 *            uri or path to POST
	 * @param params
	 *            key-value pairs to add to the query string parameters
	 * @param body
	 *            object to POST as the body. If it is null, body will be
	 *            skipped.
	 * @param listener
	 *            the response listener
	 */
	public static void post(final String uriOrPath, final Map<String, Object> params, final Object body,
			final ResponseListener listener) {
		Preconditions.requireNonNull(uriOrPath, "uriOrPath");
		Preconditions.requireNonNull(params, "queryParams");
		Preconditions.requireNonNull(listener, "listener");

		// Get HTTP client instance, add auth params, add query params
		final ApiClient client = HttpConnectionManager.getInstance().getHttpClient();
		final ApiRequest request = client.post(uriOrPath).setReadTimeout(60000).setConnectTimeout(
				60000);
		HttpConnectionManager.getInstance().addAuthParams(request);
		request.addParams(params);
		if (body != null) {
			request.setBody(body);
		}

		// Send request asynchronously and get result via callback
		HttpConnectionManager.getInstance().sendAsync(request, toResponseCallback(listener));
	}

	/**
	 * POST
	 * 
	 * @param headerParams
	 *            key-value pairs to add as the header parameters, can be null
	 * @param queryParams
	 *            key-value pairs to add to the query string parameter, can be
	 *            null
	 * @param body
	 *            the body, can be null
	 * @param callback
	 */
	public static void postWithHeaders(final String uriOrPath, final Map<String, Object> headerParams,
			final Map<String, Object> queryParams, final Object body, final ResponseListener callback) {

		Logger.logWithThread(TAG, "[restapi] POST uri=" + uriOrPath);
		Preconditions.requireNonNull(uriOrPath, "uriOrPath");
		Preconditions.requireNonNull(callback, "listener");

		// Create a http client instance for the service base URL
		final ApiClient client = createClient();

		// Create the request object
		final ApiRequest request = client.post(uriOrPath).setReadTimeout(60000).setConnectTimeout(
				60000);
		if (headerParams != null) {
			request.addHeaders(headerParams);
		}
		if (queryParams != null) {
			request.addParams(queryParams);
		}
		if (body != null) {
			request.setBody(body);
		}

		// Send request asynchronously and get result via callback
		HttpConnectionManager.getInstance().sendAsync(request, toResponseCallback(callback));
	}

	/**
	 * A new client is built for every call, with its base URI read from the current service
	 * domain's v1 URL. A domain change therefore applies from the next request on.
	 */
	private static ApiClient createClient() {
		final AcxDomain domain = HttpConnectionManager.getInstance().getServiceDomain();
		final String baseUrl = domain.getV1Url();
		final ApiClient client = ApiClient.create();
		client.setBaseUri(baseUrl);
		return client;
	}

	/**
	 * POST synchronously
	 */
	public static ApiResponse postSync(final String uriOrPath, final Map<String, Object> headerParams,
			final Map<String, Object> queryParams, final Object body, boolean compressed) throws ApiException {

		// Blocking variant: it runs on the calling thread for up to the timeouts, and failures
		// surface as a thrown ApiException rather than through a listener.
		Logger.logWithThread(TAG, "[restapi] POST uri=" + uriOrPath);
		Preconditions.requireNonNull(uriOrPath, "uriOrPath");

		// Create a http client instance for the service base URL
		final ApiClient client = createClient();

		// Create the request object
		final ApiRequest request = client.post(uriOrPath).setReadTimeout(60000).setConnectTimeout(
				60000);
		if (headerParams != null) {
			request.addHeaders(headerParams);
		}
		if (queryParams != null) {
			request.addParams(queryParams);
		}
		if (body != null) {
			request.setBody(body);
		}
		// The request is compressed only when the caller asks for it.
		if (compressed) {
			request.enableCompression();
		}

		// Send request synchronously.
		return HttpConnectionManager.getInstance().execute(request);
	}

	/**
	 * PUT
	 * 
	 * @param headerParams
	 *            key-value pairs to add as the header parameters, can be null
	 * @param queryParams
	 *            key-value pairs to add to the query string parameter, can be
	 *            null
	 * @param body
	 *            the body, can be null
	 * @param enableCompression
	 *            determine whether to compress the body
	 * @param callback
	 */
	public static void put(final String uriOrPath, final Map<String, Object> headerParams,
			final Map<String, Object> queryParams, final Object body, final boolean enableCompression, final ResponseListener callback) {
		Logger.logWithThread(TAG, "[restapi] PUT uri=" + uriOrPath);
		Preconditions.requireNonNull(uriOrPath, "uriOrPath");
		Preconditions.requireNonNull(callback, "callback");

		// Create a http client instance for the service base URL
		final ApiClient client = createClient();

		// Create the request object
		final ApiRequest request = client.put(uriOrPath).setReadTimeout(60000).setConnectTimeout(
				60000);
		if (headerParams != null) {
			request.addHeaders(headerParams);
		}
		if (queryParams != null) {
			request.addParams(queryParams);
		}
		if (body != null) {
			request.setBody(body);
		}
		if (enableCompression) {
			request.enableCompression();
		}

		// Send request asynchronously and get result via callback
		HttpConnectionManager.getInstance().sendAsync(request, toResponseCallback(callback));
	}

	/**
	 * DELETE
	 * 
	 * @param headerParams
	 *            key-value pairs to add as the header parameters, can be null
	 * @param queryParams
	 *            key-value pairs to add to the query string parameter, can be
	 *            null
	 * @param listener
	 */
	public static void delete(final String uriOrPath, final Map<String, Object> headerParams,
			final Map<String, Object> queryParams, final ResponseListener listener) {

		Preconditions.requireNonNull(uriOrPath, "uriOrPath");
		Preconditions.requireNonNull(listener, "listener");

		// Create a http client instance for the service base URL
		final ApiClient client = createClient();

		// Create the request object
		final ApiRequest request = client.delete(uriOrPath).setReadTimeout(60000).setConnectTimeout(
				60000);
		if (headerParams != null) {
			request.addHeaders(headerParams);
		}
		if (queryParams != null) {
			request.addParams(queryParams);
		}

		// Send request asynchronously and get result via callback
		HttpConnectionManager.getInstance().sendAsync(request, toResponseCallback(listener));
	}

	/**
	 * Adapts the low-level HTTP listener to ResponseListener. Every path calls the listener
	 * exactly once.
	 */
	private static HttpConnectionManager.HttpResponseListener toResponseCallback(final ResponseListener listener) {
		return new HttpConnectionManager.HttpResponseListener() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					if (response.isSuccess()) {
						final String responseBody = response.getBody();
						// A null or empty success body yields an empty JSONObject. Callers then
						// see missing keys rather than a parse error.
						if (responseBody == null || responseBody.isEmpty())
							listener.onSuccess(new JSONObject());
						else
							listener.onSuccess(new JSONObject(responseBody));
					} else {
						// The error body is only logged. The listener gets a generic message with
						// no status or body.
						final String errBody = response.getErrorBody();
						if (errBody != null) {
							Logger.writeLog(TAG, "[restapi] error: " + errBody);
						}
						final AcxError errorStatus = new AcxError.Builder(AcxErrorType.HTTP_EXCEPTION).message("Server returned error.").build();
						listener.onError(errorStatus);
					}
				} catch (JSONException e) {
					// A success response whose body is not JSON becomes a JSON_EXCEPTION error,
					// never an onSuccess.
					final String errorMessage = "Parsing response body failed : " + e.getMessage();
					final AcxError errorStatus = new AcxError.Builder(AcxErrorType.JSON_EXCEPTION).message(errorMessage).build();
					listener.onError(errorStatus);
				}
			}

			@Override
			public void onFailure(ApiException exception) {
				// Transport-level failures map to HTTP_EXCEPTION and carry the exception's
				// message.
				final AcxError errorStatus = new AcxError.Builder(AcxErrorType.HTTP_EXCEPTION).message(exception.getMessage()).build();
				listener.onError(errorStatus);
			}

		};
	}

}
