package com.ixnoria.context.internal;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP call, built fluently and run by its ApiClient.
 */
public class ApiRequest {

    /**
     * Standard HTTP verbs.
     */
    public enum HttpMethod {
        GET,
        POST,
        PUT,
        PATCH,
        DELETE
    }
    private final ApiClient client;
    final HttpMethod method;
    final String uri;
    Map<String, Object> params;
    Map<String, Object> headers;
    Object body;
    boolean streamBody;
    boolean useCaches;
    Integer connectTimeout;
    Integer readTimeout;
    Long ifModifiedSince;
    Boolean followRedirects;
    boolean compress;
    boolean multipart;
    int retryCount;
    boolean backoffEnabled;

    ApiRequest(ApiClient httpClient, HttpMethod method, String uri) {
        this.client = httpClient;
        this.method = method;
        this.uri = uri;
        // Copied once at creation, so later client changes do not reach existing requests. Null
        // leaves the connection's own default.
        this.followRedirects = httpClient.followRedirects;
    }

    /**
     * Adds a parameter. For GET requests the parameters are appended
     * to the URI as the query string.
     */
    public ApiRequest addParam(String name, Object value) {
        if (params == null) {
            params = new LinkedHashMap<String, Object>();
        }
        // A repeated name replaces the earlier value.
        params.put(name, value);
        return this;
    }

    /**
     * Adds zero or more parameters. For GET requests the parameters are
     * appended to the URI as the query string.
     */
    public ApiRequest addParams(Map<String, Object> params) {
        Preconditions.requireNonNull(params, "params");
        if (this.params == null) {
            this.params = new LinkedHashMap<String, Object>();
        }
        this.params.putAll(params);
        return this;
    }

    /**
     * Adds zero or more headers to this request.
     */
    public ApiRequest addHeaders(Map<String, Object> headers) {
        if (this.headers == null) {
            this.headers = new LinkedHashMap<String, Object>();
        }
        // A null map throws NullPointerException from putAll.
        this.headers.putAll(headers);
        return this;
    }

    /**
     * Sets the request body. A body is not allowed for GET and DELETE.
     * File and InputStream bodies are streamed to the connection.
     */
    public ApiRequest setBody(Object body) {
        if (method == HttpMethod.GET || method == HttpMethod.DELETE) {
            throw new IllegalStateException("body not allowed for request method " + method);
        }
        this.body = body;
        // Only File and InputStream bodies are streamed. Any other body is encoded by HttpUtils.
        this.streamBody = body instanceof File || body instanceof InputStream;
        return this;
    }

    /**
     * Enables gzip compression of the request body.
     */
    public ApiRequest enableCompression() {
        this.compress = true;
        return this;
    }

    /**
     * Enables multi-part streaming.
     */
    public ApiRequest enableMultipart() {
        // Takes effect only for streamed bodies. Other bodies ignore it.
        this.multipart = true;
        return this;
    }

    /**
     * Enables response caching if the server sets the necessary
     * headers and the platform caching service is configured.
     */
    public ApiRequest setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
        return this;
    }

    public ApiRequest setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public ApiRequest setReadTimeout(int readTimeoutInMillis) {
        this.readTimeout = readTimeoutInMillis;
        return this;
    }

    public ApiResponse execute() throws ApiException {
        return client.execute(this);
    }

    @Override
    public String toString() {
        // Leaves out body and timeouts. Params and headers appear in full and end up in the log.
        StringBuilder sb = new StringBuilder(ApiRequest.class.getSimpleName());
        sb.append("[");

        sb.append("method=");
        sb.append(method.name());
        sb.append(",");

        sb.append("uri=");
        sb.append(uri);
        sb.append(",");

        sb.append("params=");
        sb.append(params);
        sb.append(",");

        sb.append("headers=");
        sb.append(headers);
        sb.append(",");

        sb.append("compress=");
        sb.append(compress);
        sb.append(",");

        sb.append("multipart=");
        sb.append(multipart);
        sb.append(",");

        sb.append("retryCount=");
        sb.append(retryCount);

        sb.append("]");
        return sb.toString();
    }
}
