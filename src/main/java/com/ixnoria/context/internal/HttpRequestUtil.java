/*
 * Builds one ApiClient request per call and turns every failure into an IOException or its
 * MalformedURLException subtype, so callers need to catch only IOException.
 */
package com.ixnoria.context.internal;

import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * The legacy request: the bundle goes as the query (GET) or form (POST) parameters, through
 * ApiClient. Answers the response body; a failure or a non-2xx status is an IOException.
 */
public class HttpRequestUtil {
    public static String sendRequest(String url, String method, Bundle params) throws IOException {
        if (url == null) {
            throw new MalformedURLException("no URL");
        }
        ApiClient client = ApiClient.create();
        // Only "POST", in any letter case, selects POST; every other method, null included,
        // becomes GET.
        ApiRequest request = "POST".equalsIgnoreCase(method) ? client.post(url) : client.get(url);
        if (params != null) {
            for (String key : params.keySet()) {
                // Values are passed as the bundle's raw objects and are not converted to strings
                // here.
                request.addParam(key, params.get(key));
            }
        }
        try {
            ApiResponse response = request.execute();
            if (!response.isSuccess()) {
                throw new IOException("HTTP " + response.getStatusCode() + " from " + url);
            }
            return response.getBody();
        } catch (ApiException e) {
            if (e.getErrorType() == ApiException.ErrorType.MALFORMED_URL) {
                throw new MalformedURLException(e.getMessage());
            }
            // Other API failures keep the original exception as the cause.
            throw new IOException(e.getMessage(), e);
        }
    }
}
