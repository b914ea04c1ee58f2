/*
 * Base for request callbacks that parse a JSON reply and pass results to an optional
 * ValueChangeListener. onResponse hands only replies whose status is "ok" (any case) to the
 * subclass's handleResponseJson. Other statuses become SERVER_ERROR_CALLBACK with the server's
 * message. Any parse or handler exception becomes GENERAL_ERROR_CALLBACK.
 */
package com.ixnoria.context.internal;

import java.io.IOException;

import com.ixnoria.sdk.api.datatype.EventType;

import org.json.JSONObject;

public abstract class ResponseHandler implements ResponseListener {

	protected ValueChangeListener callback = null;
	
	public ResponseHandler(ValueChangeListener aCallback) {
		callback = aCallback;
	}
	
	@Override
	public void onException(Exception e) {
		notifyCallback(EventType.GENERAL_ERROR_CALLBACK, e.getMessage());
	}
	
	@Override
	public void onIoException(IOException e) {
		notifyCallback(EventType.GENERAL_ERROR_CALLBACK, e.getMessage());
	}
	
	
	/**
	 * With no callback set, events are discarded.
	 */
	public void notifyCallback(EventType event, Object obj) {
		if(callback != null) {
			callback.onValueChanged(event, obj);
		}
	}
	
	@Override
	public void onResponse(String response){
		try {
			JSONObject jsonObj = new JSONObject(response);
			if(jsonObj != null){
				// A missing status counts as "error", so a reply without one takes the
				// server-error path.
				String status = jsonObj.optString("status", "error");
				if(status.equalsIgnoreCase("ok")) {
					handleResponseJson(jsonObj);
				} else {
					String errorMessage = jsonObj.optString("message", "General Server Error!");
					notifyCallback(EventType.SERVER_ERROR_CALLBACK, errorMessage);
				}
			}
		} catch (Exception e) {
			notifyCallback(EventType.GENERAL_ERROR_CALLBACK, e.getMessage());
		}
	}
	
	public abstract void handleResponseJson(JSONObject json) throws Exception;
}
