/*
 * Holds the process-wide HTTP setup: one ApiClient whose base URI follows the current service
 * domain, account lookups that become auth parameters, and one background looper thread for
 * asynchronous requests. initialize must run before getInstance, which otherwise throws; a
 * repeated initialize only swaps the domain. execute runs a request on the caller's thread.
 * sendAsync hands the request and listener to HttpThread, whose handler runs requests one after
 * another in posting order and calls the listener on that thread.
 */
package com.ixnoria.context.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixnoria.context.api.model.internal.Account;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.core.AccountManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpConnectionManager {
	/**
	 * Created by the first initialize call and kept for the process; later calls reuse it.
	 */
	private static HttpConnectionManager instance;

	final static String logTag = HttpConnectionManager.class.getSimpleName();

	private AccountManager accountManager;
	private ApiClient httpClient;
	private AcxDomain serviceDomain;
	private HttpThread httpThread;

	public interface HttpResponseListener {
		public void onSuccess(final ApiResponse response);
		public void onFailure(final ApiException exception);
	}

	public static void initialize(final AcxDomain serviceDomain) throws IllegalArgumentException {
		Preconditions.requireNonNull(serviceDomain.getUrl(), "baseUrl");
		Logger.logWithThread(logTag, "[sdk_http,rawdata] init HTTP connection manager with baseUrl=" + serviceDomain.getUrl());
		// A second call keeps the existing client and thread and only points them at the new
		// domain.
		if (instance == null) {
			instance = new HttpConnectionManager(serviceDomain);
		}
		else {
			instance.setServiceDomain(serviceDomain);
			Logger.logWithThread(logTag, "[sdk_http,rawdata] already initialized.");
		}
	}

	public static HttpConnectionManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("HTTP connection manager is not initialized.");
		}
		return instance;
	}

	private HttpConnectionManager(final AcxDomain serviceDomain) {
		Preconditions.assertNotNull(serviceDomain, "serviceDomain");
		accountManager = AccountManager.getInstance();
		// The client must exist before setServiceDomain runs, because that method only pushes the
		// URL into the client when it is non-null.
		httpClient = ApiClient.create();
		setServiceDomain(serviceDomain);
		// The thread starts here, and sendAsync blocks until its run method has built the handler.
		httpThread = new HttpThread("HttpThread");
		httpThread.start();
		Logger.writeLog(logTag,"[debug] init serviceDomain : " + serviceDomain);
		Logger.writeLog(logTag,"[debug] init baseURI: " + httpClient.getBaseUri());
	}

	public void setServiceDomain(final AcxDomain serviceDomain) {
		this.serviceDomain = serviceDomain;
		if (httpClient != null) {
			// Update HTTP client with new service domain
			httpClient.setBaseUri(this.serviceDomain.getUrl());
		}
	}

	public AcxDomain getServiceDomain() {
		return serviceDomain;
	}

	/**
	 * Any exception from the account manager is logged and mapped to null, so the getters below
	 * fall back to their defaults instead of throwing.
	 */
	private Account getUserAccount() {
		try {
			return accountManager.getAccount();
		} catch (Exception e) {
			Logger.logWithThread(logTag,"[account] HTTP user account failure : " + e.getMessage());
			return null;
		}
	}

	long getUserId() {
		final Account account = getUserAccount();
		if (account != null) {
			return account.getUserId();
		}
		else {
			// -1 marks a missing or unreadable account.
			return -1L;
		}
	}

	String getToken() {
		final Account account = getUserAccount();
		if (account != null) {
			return account.getToken();
		}
		else {
			// An empty token is sent when no account can be read.
			return "";
		}
	}

	long getAppUserId() {
		final Account account = getUserAccount();
		if (account != null) {
			return account.getDeviceId();
		}
		else {    // this is the case of user not logged in
			return -1L;
		}
	}

	/**
	 * With no account, getAppUserId returns -1, so this returns true; a device id of 0 also counts
	 * as not logged in.
	 */
	public boolean isNotLoggedIn() {
		long id = getAppUserId();
		return id <= 0L;
	}

	public String getDeviceId() {
		return AccountManager.getInstance().getTempDeviceId();
	}

	/**
	 * Reads the account directly rather than through getUserAccount, so a failing lookup is not
	 * caught here.
	 */
	static String getAppIdString() {
		int appId = AccountManager.getInstance().getAccount().getAppId();
		return String.valueOf(appId);
	}

	public ApiClient getHttpClient() {
		return httpClient;
	}

	public ApiResponse execute(final ApiRequest request) throws ApiException {
		Preconditions.requireNonNull(request, "request");
		return request.execute();
	}

	public void sendAsync(final ApiRequest request, final HttpResponseListener listener) {
		Preconditions.requireNonNull(request, "request");
		Preconditions.requireNonNull(listener, "listener");
		// These two keys must match the ones read back in HttpHandler.handleMessage.
		Map<String, Object> obj = new HashMap<String, Object>();
		obj.put("request", request);
		obj.put("listener", listener);
		Message msg = new Message();
		msg.obj = obj;
		// May block the caller until the worker's handler exists; if that wait is interrupted, the
		// message is dropped and the listener is never called.
		httpThread.postMessage(msg);
	}

	public void addAuthParams(final ApiRequest request) {
		request.addParam("userId", getUserId());
		request.addParam("token", getToken());
	}

	/**
	 * Unlike the ApiRequest overload, this also adds appId.
	 */
	public void addAuthParams(final JSONObject jObj) throws JSONException {
		jObj.put("userId", getUserId());
		jObj.put("token", getToken());
		jObj.put("appId", getAppIdString());
	}

	private static class HttpThread extends Thread {
		/**
		 * volatile so the null check after the synchronized wait sees the handler written by run
		 * on the worker thread.
		 */
		private volatile HttpHandler handler;

		public HttpThread(final String threadName) {
			setName(threadName);
		}

		/**
		 * Waits until run() has built the handler, so a request posted right after initialize is
		 * queued rather than dropped.
		 */
		public void postMessage(final Message msg) {
			synchronized (this) {
				while (handler == null) {
					try {
						wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
			if (handler != null) {
				handler.sendMessage(msg);
			}
		}

		@Override
		public void run() {
			// The looper must be prepared before the handler is built, so the handler binds to
			// this thread's queue; notifyAll then releases callers waiting in postMessage.
			Looper.prepare();
			synchronized (this) {
				handler = new HttpHandler();
				notifyAll();
			}
			Looper.loop();
		}
	}

	private static class HttpHandler extends Handler {
		@Override
		public void handleMessage(final Message input) {
			Map<String, Object> obj = (HashMap<String, Object>)input.obj;
			final ApiRequest request = (ApiRequest)obj.get("request");
			final HttpResponseListener listener = (HttpResponseListener)obj.get("listener");
			dispatch(request, listener);
		}

		/**
		 * Runs on HttpThread, so listener callbacks arrive there and not on the thread that called
		 * sendAsync; only ApiException is routed to onFailure.
		 */
		private static void dispatch(final ApiRequest request, final HttpResponseListener listener) {
			try {
				ApiResponse response = request.execute();
				listener.onSuccess(response);
			} catch (ApiException e) {
				listener.onFailure(e);
			}
		}
	}
}
