/*
 * Builds HTTP requests against an optional base URI and runs them over HttpURLConnection, with
 * headers layered from a shared static map, the client and the request. A caller gets an
 * ApiRequest from get, post, put or delete, configures it, and that request's execute comes back
 * to execute here, which repeats executeOnce as far as the request's retry count and the
 * RetryPolicy allow. executeOnce opens the connection and applies SSL, method, redirect, cache,
 * timeout and header settings. It then sends no body, a streamed or multipart body, or an encoded
 * byte body, and fills the ApiResponse from the status line and the success or error stream. The
 * default headers, timeouts and base URI are statics shared by every client in the process.
 */
package com.ixnoria.context.internal;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import com.ixnoria.context.core.ApiLogger;

public class ApiClient {
    static final String LOG_TAG = ApiClient.class.getSimpleName();
    static final byte[] EMPTY_BYTES = new byte[0];
    static final Class BYTE_ARRAY_CLASS = EMPTY_BYTES.getClass();
    /**
     * Static and insertion-ordered, so every client reads the same map in mergeHeaders and default
     * headers keep the order in which they were first added.
     */
    static final Map<String, Object> DEFAULT_HEADERS = new LinkedHashMap<String, Object>();
    /**
     * In milliseconds; a per-request timeout overrides each of these in applyTimeouts.
     */
    static Integer DEFAULT_CONNECT_TIMEOUT = 10000;
    static Integer DEFAULT_READ_TIMEOUT = 180000;
    /**
     * Fallback that resolveUri uses only when this client's baseUri is null.
     */
    static String defaultBaseUri;
    static int NO_LIMIT = -1;

    String baseUri;
    /**
     * Copied into each ApiRequest when it is constructed, so a later change doesn't affect
     * requests already created; null leaves the connection's redirect setting untouched.
     */
    Boolean followRedirects;
    /**
     * Client-level headers, applied after DEFAULT_HEADERS and before the request's own headers in
     * mergeHeaders.
     */
    Map<String, Object> extraHeaders;
    HostnameVerifier hostnameVerifier;
    SSLSocketFactory sslSocketFactory;
    /**
     * Null until the first execute with a nonzero retry count, which sets it to
     * RetryPolicy.DEFAULT and keeps it.
     */
    RetryPolicy retryPolicy;

    public static ApiClient create() {
        return new ApiClient();
    }

    private ApiClient() {
        // Writes into the static DEFAULT_HEADERS, so every create call puts the same User-Agent
        // for all clients, and a User-Agent removed through setDefaultHeader returns on the next
        // create.
        setDefaultHeader("User-Agent", "com.ixnoria.sdk/1.0");
    }

    /**
     * Sets a default header that will be sent with every HTTP request.
     * A header with the same name set on the client or directly on an
     * ApiRequest replaces it. A null value removes the header.
     */
    public static void setDefaultHeader(String name, Object value) {
        if (value != null) {
            DEFAULT_HEADERS.put(name, value);
        } else {
            DEFAULT_HEADERS.remove(name);
        }
    }

    /**
     * Sets the base URI for this ApiClient. If set, the base URI
     * is prepended to each URI given in an ApiRequest.
     */
    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    public String getBaseUri() {
        return baseUri;
    }

    public ApiRequest get(String pathOrUri) {
        Preconditions.requireNonNull(pathOrUri, "pathOrUri");
        // Only get and post report the endpoint to ApiLogger; put and delete do not.
        ApiLogger.logEvent(System.currentTimeMillis(), ApiLogger.ApiEndpoints.getEndpoint, pathOrUri);
        return new ApiRequest(this, ApiRequest.HttpMethod.GET, resolveUri(pathOrUri));
    }

    public ApiRequest post(String pathOrUri) {
        Preconditions.requireNonNull(pathOrUri, "pathOrUri");
        ApiLogger.logEvent(System.currentTimeMillis(), ApiLogger.ApiEndpoints.postEndpoint, pathOrUri);
        return new ApiRequest(this, ApiRequest.HttpMethod.POST, resolveUri(pathOrUri));
    }

    public ApiRequest put(String pathOrUri) {
        Preconditions.requireNonNull(pathOrUri, "pathOrUri");
        return new ApiRequest(this, ApiRequest.HttpMethod.PUT, resolveUri(pathOrUri));
    }

    public ApiRequest delete(String pathOrUri) {
        Preconditions.requireNonNull(pathOrUri, "pathOrUri");
        return new ApiRequest(this, ApiRequest.HttpMethod.DELETE, resolveUri(pathOrUri));
    }

    /**
     * Resolves the given path against the base URI. If the path is already
     * an absolute URI it's returned as is. If no base URI is set, the
     * return value is identical to the path.
     */
    private String resolveUri(String pathOrUri) {
        Preconditions.assertNotNull(pathOrUri, "pathOrUri");
        // Absolute http or https URIs bypass both base URIs; any other string is treated as a path
        // and prefixed.
        if (pathOrUri.startsWith("http://") || pathOrUri.startsWith("https://")) {
            return pathOrUri;
        }
        String selectedBaseUri = (baseUri != null) ? baseUri : defaultBaseUri;
        if (selectedBaseUri == null) {
            return pathOrUri;
        }
        // Plain concatenation with no separator handling: base B/v1 with path /items gives
        // B/v1/items, while a base ending in a slash gives a double slash.
        return selectedBaseUri + pathOrUri;
    }

    ApiResponse execute(final ApiRequest request) throws ApiException {
        ApiResponse response = null;
        // A retryCount of 2 allows up to three attempts, tries 0, 1 and 2; a negative count skips
        // the loop, leaves response null and ends in the IllegalStateException below.
        if (request.retryCount != 0) {
            if (retryPolicy == null) retryPolicy = RetryPolicy.DEFAULT;
            for (int tries = 0; tries <= request.retryCount; tries++) {
                try {
                    response = executeOnce(request);
                    // Stops on a response the policy doesn't retry, or on the last attempt, whose
                    // response is returned even when it is retryable, such as a final 503.
                    if (tries >= request.retryCount || !retryPolicy.shouldRetryResponse(response)) {
                        break;
                    }
                } catch (ApiException e) {
                    // A non-retryable exception, or any exception on the last attempt, propagates
                    // at once; otherwise the loop moves on to the next try.
                    if (tries >= request.retryCount || !retryPolicy.shouldRetryException(e)) {
                        throw e;
                    }
                }
                // Reached only after a retryable failure that is not the last attempt, since both
                // exits above leave the loop there; tries 0 waits 1 s and tries 1 waits 2 s. An
                // ApiException from the sleep is outside the try and ends execute.
                if (request.backoffEnabled) {
                    retryPolicy.sleepBeforeRetry(tries);
                }
            }
        } else {
            response = executeOnce(request);
        }
        if(response == null){
            throw new IllegalStateException();
        }
        return response;
    }

    private ApiResponse executeOnce(final ApiRequest request) throws ApiException {
        // Created before any I/O so the ApiExceptions thrown below can carry whatever status
        // fields were filled in before the failure.
        final ApiResponse response = new ApiResponse(request);
        HttpURLConnection connection = null;
        InputStream is = null;

        Logger.writeLog(LOG_TAG,String.format("[rawdata,serverapi,postlog] _execute: %s ", request.toString()));

        try {
            String uri = request.uri;
            // Append query parameters for GET requests as a convenience.
            if (request.method == ApiRequest.HttpMethod.GET && !uri.contains("?") &&
                request.params != null && !request.params.isEmpty()) {
                // Skipped when the URI already contains a question mark, in which case params are
                // not added to the query.
                uri = uri + "?" + HttpUtils.buildQuery(request.params);
            }

            URL apiUrl = new URL(uri);
            connection = (HttpURLConnection) apiUrl.openConnection();
            // Applied before the method and headers are set; it has an effect only on HTTPS
            // connections.
            applySslSettings(connection);

            setRequestMethodWithFallback(connection, request.method.name());

            if (request.followRedirects != null) connection.setInstanceFollowRedirects(request.followRedirects);
            connection.setUseCaches(request.useCaches);
            applyTimeouts(request, connection);
            if (request.ifModifiedSince != null) connection.setIfModifiedSince(request.ifModifiedSince);
            HttpUtils.setHeaders(connection, mergeHeaders(request.headers));

            Logger.writeLog(LOG_TAG,"[rawdata,serverapi,postlog] uri="+uri);
            Logger.writeLog(LOG_TAG,"[rawdata,serverapi,postlog] method="+request.method);

            // GET and DELETE never send a body, since setBody refuses one for them, so connect
            // opens the connection without output.
            if (request.method == ApiRequest.HttpMethod.GET || request.method == ApiRequest.HttpMethod.DELETE) {
                response.bytesSent = 0;
                connection.connect(); // GET and DELETE have no body
            } else if (request.streamBody) {
                connection.setDoOutput(true);
                int sentBytes;
                if (request.multipart) {
                    HttpUtils.setMultipartHeaders(connection, request);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    sentBytes = writeMultipart(connection, request.body);
                } else {
                    HttpUtils.setStreamHeaders(connection, request, request.compress);
                    sentBytes = writeStream(connection, request.body, request.compress);
                }
                // For streamed bodies contentLength and bytesSent hold the same count: all bytes
                // written through the multipart stream, or the count copyStream returns for a
                // plain stream.
                response.contentLength = sentBytes;
                response.bytesSent = sentBytes;
            } else {
                // A null result means no body, leaving output off and bytesSent at its default of
                // 0.
                byte[] requestBody = HttpUtils.encodeBody(connection, request, response, request.compress, NO_LIMIT);
                if (requestBody != null) {
                    connection.setDoOutput(true);
                    writeBody(connection, requestBody);
                    response.bytesSent = requestBody.length;
                }
            }

            // getResponseCode sends any pending request and reads the status line, so network
            // failures here also reach the IOException handler.
            response.connection = connection;
            response.statusCode = connection.getResponseCode();
            response.responseMessage = connection.getResponseMessage();

            is = response.isSuccess()
                 ? connection.getInputStream()
                 : connection.getErrorStream();

            is = HttpUtils.decodeStream(connection.getContentEncoding(), is);

            // Reads from whichever stream the status picked: the input stream for a 2xx, otherwise
            // the error stream.
            byte[] responseBody = HttpUtils.readFully(is);

            // A null body leaves bytesReceived at 0.
            if (responseBody != null) {
                response.bytesReceived = responseBody.length;
            }

            // A non-2xx status is not thrown; the response returns normally with the body stored
            // as the error body, and execute decides on a retry from the status.
            if (response.isSuccess()) {
                HttpUtils.setSuccessBody(response, responseBody);
                Logger.writeLog(LOG_TAG,"[rawdata,restapi] success: "+response.toString());
            } else {
                HttpUtils.setErrorBody(response, responseBody);
                Logger.writeLog(LOG_TAG,"[rawdata,restapi] error: "+response.toString());
            }

            return response;

        } catch (ApiException e) {
            Logger.writeLog(LOG_TAG,"[rawdata,restapi] HTTP exception : "+e.getMessage());
            throw e;
        } catch (MalformedURLException e) {
            // MalformedURLException extends IOException, so this handler has to stay above the
            // IOException one to yield MALFORMED_URL.
            Logger.writeLog(LOG_TAG,"[rawdata,restapi] MALFORMED exception : "+e.getMessage());
            throw new ApiException(e, ApiException.ErrorType.MALFORMED_URL, response);
        } catch (IOException e) {
            Logger.writeLog(LOG_TAG,"[rawdata,restapi] IO exception : "+e.getMessage());
            // IOException covers SocketTimeoutException and SSLException, the causes RetryPolicy
            // checks when deciding on a retry.
            throw new ApiException(e, ApiException.ErrorType.NETWORK_IO, response);
        } finally {
            // Also runs on success, so the connection the returned response refers to is already
            // disconnected when the caller receives it.
            if (is != null) try { is.close(); } catch (Exception e) { }
            if (connection != null) try { connection.disconnect(); } catch (Exception e) { }
        }
    }

    private void applyTimeouts(ApiRequest request, HttpURLConnection connection) {
        // The request's own timeout wins over the static default; if both are null the connection
        // keeps its own setting.
        if (request.connectTimeout != null || DEFAULT_CONNECT_TIMEOUT != null) {
            connection.setConnectTimeout(request.connectTimeout != null ? request.connectTimeout : DEFAULT_CONNECT_TIMEOUT);
        }
        if (request.readTimeout != null || DEFAULT_READ_TIMEOUT != null) {
            connection.setReadTimeout(request.readTimeout != null ? request.readTimeout : DEFAULT_READ_TIMEOUT);
        }
    }

    /**
     * Used for pre-encoded byte bodies; the output stream is closed before getResponseCode is
     * called.
     */
    private void writeBody(HttpURLConnection connection, byte[] body) throws IOException {
        OutputStream os = null;
        try {
            os = connection.getOutputStream();
            os.write(body);
            os.flush();
        } finally {
            if (os != null) try { os.close(); } catch (Exception e) { }
        }
    }

    /**
     * Opens and closes the stream for a File body, but leaves a caller-supplied InputStream open
     * for the caller; a body of any other type fails the cast with ClassCastException.
     */
    private int writeStream(HttpURLConnection connection, Object body, boolean compress) throws IOException {
        boolean closeStream;
        InputStream is;
        if (body instanceof File) {
            is = new FileInputStream((File) body);
            closeStream = true;
        } else {
            is = (InputStream) body;
            closeStream = false;
        }
        OutputStream os = null;
        try {
            os = connection.getOutputStream();
            // The returned count is what copyStream reports for bytes copied into the gzip stream,
            // before compression; the gzip trailer is written only when close runs in finally.
            if (compress) os = new GZIPOutputStream(os);
            int totalBytes = HttpUtils.copyStream(is, os);
            os.flush();
            return totalBytes;
        } finally {
            if (os != null) try { os.close(); } catch (Exception e) { }
            if (is != null && closeStream) try { is.close(); } catch (Exception e) { }
        }
    }

    /**
     * Wraps the body between HttpUtils.multipartHeader and multipartFooter; a File body passes its
     * absolute path to the header, and an InputStream body passes an empty path.
     */
    private int writeMultipart(HttpURLConnection connection, Object body) throws IOException {
        boolean closeStream;
        InputStream is;
        String fullFilePath;
        if (body instanceof File) {
            File file = (File) body;
            fullFilePath = file.getAbsolutePath();
            is = new FileInputStream(file);
            closeStream = true;
        } else {
            fullFilePath = "";
            is = (InputStream) body;
            closeStream = false;
        }
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(connection.getOutputStream());
            dos.writeBytes(HttpUtils.multipartHeader(fullFilePath));
            HttpUtils.copyStream(is, dos);
            dos.writeBytes(HttpUtils.multipartFooter());
            // DataOutputStream.size counts every byte written through dos, so a 100-byte header, a
            // 5000-byte file and a 40-byte footer give 5140.
            int totalBytes = dos.size();
            dos.flush();
            return totalBytes;
        } finally {
            if (dos != null) try { dos.close(); } catch (Exception e) { }
            if (is != null && closeStream) try { is.close(); } catch (Exception e) { }
        }
    }

    private void applySslSettings(HttpURLConnection connection) {
        if ((hostnameVerifier != null || sslSocketFactory != null) &&
                connection instanceof HttpsURLConnection) {
            HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
            if (hostnameVerifier != null) {
                sslConnection.setHostnameVerifier(hostnameVerifier);
            }
            if (sslSocketFactory != null) {
                sslConnection.setSSLSocketFactory(sslSocketFactory);
            }
        }
    }

    /**
     * Client headers are merged in the following order: start with an empty
     * header list; add those from DEFAULT_HEADERS; add those set directly
     * on the client; add the headers given to this method. Later entries
     * replace earlier ones with the same name. For example, if the request
     * contains an Accept header and one is set on the client, the request
     * header takes precedence.
     */
    Map<String, Object> mergeHeaders(Map<String, Object> requestHeaders) {
        // With no default, client or request headers, this method returns null.
        Map<String, Object> headers = null;
        if (!DEFAULT_HEADERS.isEmpty()) {
            headers = new LinkedHashMap<String, Object>();
            headers.putAll(DEFAULT_HEADERS);
        }
        if (extraHeaders != null) {
            if (headers == null) {
                headers = new LinkedHashMap<String, Object>();
            }
            headers.putAll(extraHeaders);
        }
        if (requestHeaders != null) {
            if (headers == null) {
                // When only request headers exist, the request's own map is returned rather than a
                // copy.
                headers = requestHeaders;
            } else {
                headers.putAll(requestHeaders);
            }
        }
        return headers;
    }

    /**
     * Utility for setting the request method. Uses reflection to work around
     * a JRE bug that rejects some request methods.
     */
    private static void setRequestMethodWithFallback(final HttpURLConnection httpURLConnection,
                                                     final String method) {
        Logger.writeLog(LOG_TAG,"[test] setRequestMethodViaJreBugWorkaround.");
        try {
            // HttpURLConnection throws ProtocolException for method names it does not accept, such
            // as PATCH.
            httpURLConnection.setRequestMethod(method);
        } catch (final ProtocolException pe) {
            Logger.writeLog(LOG_TAG,"[test] protocol exception.");
            try {
                // The fallback tries the normal setter once more inside a privileged action, then
                // sets the name by reflection.
                AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                    @Override
                    public Object run() throws NoSuchFieldException, IllegalAccessException {
                        try {
                            httpURLConnection.setRequestMethod(method);
                        } catch (ProtocolException pe) {
                            Class<?> connectionClass = httpURLConnection.getClass();
                            Field delegateField = null;
                            try {
                                // If the connection holds another connection in a field named
                                // delegate, the method is first set on that inner connection
                                // through a recursive call; a missing field just skips this step.
                                delegateField = connectionClass.getDeclaredField("delegate");
                                delegateField.setAccessible(true);
                                HttpURLConnection delegateConnection =
                                        (HttpURLConnection) delegateField.get(httpURLConnection);
                                setRequestMethodWithFallback(delegateConnection, method);
                            } catch (NoSuchFieldException e) {
                                // No delegate in this connection.
                            } catch (IllegalArgumentException e) {
                                throw new RuntimeException(e);
                            } catch (IllegalAccessException e) {
                                throw new RuntimeException(e);
                            }
                            try {
                                // Walks up the class hierarchy until some class declares a field
                                // named method and writes the name into it; if none does,
                                // connectionClass ends as null and nothing is set.
                                while (connectionClass != null) {
                                    Field methodField;
                                    try {
                                        methodField = connectionClass.getDeclaredField("method");
                                    } catch (NoSuchFieldException e) {
                                        connectionClass = connectionClass.getSuperclass();
                                        continue;
                                    }
                                    methodField.setAccessible(true);
                                    methodField.set(httpURLConnection, method);
                                    break;
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                // doPrivileged wraps only checked exceptions thrown by run; they are rethrown here
                // as RuntimeException, so this method throws no checked exception.
                final Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else {
                    throw new RuntimeException(cause);
                }
            }
        }
    }
}
