/*
 * Holds one account's identifiers and token as an immutable value. Callers fill a nested Builder
 * through chained setters, and build copies those fields into a new Account without checking them.
 * isValid then decides whether the account is usable, and toString renders every field for logs.
 */
package com.ixnoria.context.api.model.internal;

import com.ixnoria.context.internal.Logger;

public final class Account {
	static final String TAG = Account.class.getSimpleName();
	
	private final int appId;
	private final String ixnoriaUid;
	private final String token;
	private final long userId;
	private final long deviceId;
	
	/**
	 * Mutable and not shared: each setter overwrites one field and returns the same builder so
	 * calls can be chained.
	 */
	public static class Builder {
		
		private int appId;
		private String ixnoriaUid;
		private String token;
		private long userId;
		private long deviceId;
		
		/**
		 * Defaults mark fields as unset: -1 for numbers and empty strings for text. An untouched
		 * builder therefore yields an account that isValid rejects at the ixnoriaUid check.
		 */
		public Builder() {
			appId = -1;
			ixnoriaUid = "";
			token = "";
			userId = -1;
			deviceId = -1;
		}
		
		public Builder setAppId(final int pAppId) {
			appId = pAppId;
			return this;
		}
		
		/**
		 * Null is accepted; isValid treats a null ixnoriaUid the same as an empty one.
		 */
		public Builder setIxnoriaUid(final String pIxnoriaUid) {
			ixnoriaUid = pIxnoriaUid;
			return this;
		}
		
		public Builder setToken(final String pToken) {
			token = pToken;
			return this;
		}
		
		public Builder setUserId(final long domainUserId) {
			userId = domainUserId;
			return this;
		}
		
		public Builder setDeviceId(final long domainDeviceId) {
			deviceId = domainDeviceId;
			return this;
		}
		
		/**
		 * Copies the fields as they stand, so one builder can build several accounts, each with
		 * the values current at that call.
		 */
		public Account build() throws IllegalArgumentException {
			return new Account(this);
		}
	}
	
	private Account(final Builder builder) throws IllegalArgumentException {
		appId = builder.appId;
		ixnoriaUid = builder.ixnoriaUid; 
		token = builder.token;
		userId = builder.userId;
		deviceId = builder.deviceId;
	}

	public int getAppId() {
		return appId;
	}

	public String getIxnoriaUid() {
		return ixnoriaUid;
	}

	public String getToken() {
		return token;
	}
	
	public long getUserId() {
		return userId;
	}
	
	public long getDeviceId() {
		return deviceId;
	}
	
	/**
	 * Needs a non-empty ixnoriaUid, a positive userId and a non-empty token, checked in that order,
	 * logging only the first failure. appId and deviceId are never checked, so -1 passes.
	 */
	public boolean isValid() {
		if (null == ixnoriaUid || ixnoriaUid.isEmpty()) {
			Logger.writeLog(TAG, "[account] invalid : ixnoriaUid=" + ixnoriaUid);
			return false;
		} else if (userId <= 0) {
			Logger.writeLog(TAG, "[account] invalid: userId=" + userId);
			return false;
		} else if (null == token || token.isEmpty()) {
			Logger.writeLog(TAG, "[account] invalid: token=" + token);
			return false;
		}
		return true;
	}
	
	/**
	 * Renders every field in declaration order, token included, for example
	 * Account[appId=3,ixnoriaUid=u1,token=t,userId=7,deviceId=-1].
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(Account.class.getSimpleName());
		sb.append("[");
		sb.append("appId=");
		sb.append(appId);
		sb.append(",");
		sb.append("ixnoriaUid=");
		sb.append(ixnoriaUid);
		sb.append(",");
		sb.append("token=");
		sb.append(token);
		sb.append(",");
		sb.append("userId=");
		sb.append(userId);
		sb.append(",");
		sb.append("deviceId=");
		sb.append(deviceId);
		sb.append("]");
		return sb.toString();
	}

}
