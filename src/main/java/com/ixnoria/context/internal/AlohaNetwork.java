/*
 * Builds and sends authenticated HTTP requests against a base URL that is set for the whole
 * process through setDomain. sendRequest appends the optional path to that URL and adds the
 * account's userId and token to the parameters. It then logs the URL and hands everything to
 * HttpRequestUtil, returning its response string.
 */
package com.ixnoria.context.internal;

import android.os.Bundle;

import com.ixnoria.context.api.model.internal.Account;
import com.ixnoria.context.api.model.internal.AcxDomain;
import com.ixnoria.context.core.AccountManager;
import com.ixnoria.sdk.api.datatype.ALDomain;

import java.io.IOException;
import java.net.MalformedURLException;

public class AlohaNetwork {

	private final AccountManager accountManager;
	
	/**
	 * Static, so one setDomain call serves every instance; it stays null until then.
	 */
	private static String baseUrl = null;
	
	public static void setDomain(ALDomain domain) {
		baseUrl = AcxDomain.fromALDomain(domain).getUrl();
	}

	public AlohaNetwork(AccountManager accountManager) {
		this.accountManager = accountManager;
	}
	
	public String sendRequest(String extraPath, Bundle parameters, String httpMethod) 
			throws MalformedURLException, IOException, NullPointerException {
		
		String url;
		
        // Without a domain, the auth parameters are skipped and HttpRequestUtil is given a null
        // URL.
        if (baseUrl == null) {
        	Logger.logError("ALNetwork", 
        			"Domain is not set. Please choose a proper domain by calling Ixnoria.setDomain(ALDomain domain)");
        	return HttpRequestUtil.sendRequest(null, httpMethod, parameters);
        }
        
        addAuthParams(parameters);
        
        // extraPath is appended with no separator added, so any slash between the base URL and the
        // path must come from one of them.
        if (extraPath != null) {
        	url = baseUrl + extraPath;
        } else {
        	url = baseUrl;
        }
        
        Logger.writeLog("ALNetwork", 
        		"[oldrequest]: URL=" + url);
        
        return HttpRequestUtil.sendRequest(url, httpMethod, parameters);
    }

    /**
     * Writes into the caller's Bundle, replacing any existing userId or token entries; the user id
     * is stored as its decimal string.
     */
    public void addAuthParams(Bundle parameters) {
        
    	Account userAccount = accountManager.getAccount();
    	
    	parameters.putString("userId", String.valueOf(userAccount.getUserId()));
		parameters.putString("token", userAccount.getToken());
        
    }
}
