/*
 * Turns ApiClient's request data into wire bytes and headers, and turns response streams back into
 * text. Query strings and form bodies share buildQuery. encodeBody picks one kind of body, gzips
 * it if asked, and records its lengths on the ApiResponse before returning the bytes to write.
 * Multipart uploads pair setMultipartHeaders with multipartHeader and multipartFooter, which frame
 * the file bytes with the same BOUNDARY. Responses pass through decodeStream, then readFully, then
 * setSuccessBody or setErrorBody, which decode as UTF-8.
 */
package com.ixnoria.context.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Encoding and decoding for ApiClient: query strings, headers, request bodies (JSON or form, gzip
 * when asked), multipart framing and response bodies.
 */
final class HttpUtils {
    /**
     * The same constant goes into the Content-Type header and into both framing strings, so the
     * header and the body framing always agree.
     */
    private static final String BOUNDARY = "IxnoriaSdkBoundary";

    private HttpUtils() {
    }

    /**
     * Joins entries in the map's iteration order as key=value pairs separated by &, with both
     * sides URL-encoded. String.valueOf turns a null value into the text null. For example, {q: "a
     * b", n: 2} gives q=a+b&n=2. An empty map gives an empty string, and a null map throws
     * NullPointerException at entrySet.
     */
    static String buildQuery(Map<String, Object> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    /**
     * Each value is stringified. A later setRequestProperty for the same key, as encodeBody does
     * for Content-Type, replaces the value set here.
     */
    static void setHeaders(HttpURLConnection connection, Map<String, Object> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, Object> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
        }
    }

    /**
     * The request argument is not read; only the boundary matters for this header.
     */
    static void setMultipartHeaders(HttpURLConnection connection, ApiRequest request) {
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
    }

    /**
     * compress only announces gzip; the caller must write the compressed bytes itself.
     */
    static void setStreamHeaders(HttpURLConnection connection, ApiRequest request, boolean compress) {
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        if (compress) {
            connection.setRequestProperty("Content-Encoding", "gzip");
        }
    }

    /**
     * A byte[] body is sent as is, JSON as UTF-8 JSON, and params without a body as a form. Null
     * when there is nothing to send. Sets the response's content and compressed lengths.
     */
    static byte[] encodeBody(HttpURLConnection connection, ApiRequest request, ApiResponse response,
            boolean compress, int limit) throws ApiException {
        byte[] body;
        // The order of checks decides the body: a byte[] body comes first, then any other body
        // through toString, and params become a form only when there is no body at all.
        if (ApiClient.BYTE_ARRAY_CLASS.isInstance(request.body)) {
            body = (byte[]) request.body;
            connection.setRequestProperty("Content-Type", "application/octet-stream");
        } else if (request.body != null) {
            body = request.body.toString().getBytes(StandardCharsets.UTF_8);
            // Any body that is neither JSONObject nor JSONArray still goes out as its toString
            // text, labelled text/plain.
            boolean json = request.body instanceof JSONObject || request.body instanceof JSONArray;
            connection.setRequestProperty("Content-Type",
                    json ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        } else if (request.params != null && !request.params.isEmpty()) {
            body = buildQuery(request.params).getBytes(StandardCharsets.UTF_8);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        } else {
            return null;
        }
        // contentLength is the size before compression; compressedLength below is equal to it when
        // compress is false.
        response.contentLength = body.length;
        if (compress) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(bytes);
                gzip.write(body);
                // close writes the gzip trailer, so it must come before toByteArray or the output
                // would be incomplete.
                gzip.close();
                body = bytes.toByteArray();
            } catch (IOException e) {
                throw new ApiException(e, ApiException.ErrorType.GZIP_IO, response);
            }
            connection.setRequestProperty("Content-Encoding", "gzip");
        }
        response.compressedLength = body.length;
        // The limit applies to the bytes actually sent, after compression. For example, with a
        // limit of 1000, a 4000-byte JSON body that compresses to 900 passes, while the same body
        // sent uncompressed throws ENCODING. Both lengths are already set on response when this
        // throws.
        if (limit != ApiClient.NO_LIMIT && body.length > limit) {
            throw new ApiException("body of " + body.length + " bytes is over " + limit,
                    ApiException.ErrorType.ENCODING, response);
        }
        return body;
    }

    /**
     * A null stream, a null header or identity passes the stream through unchanged. gzip and
     * deflate wrap the stream and are matched case-insensitively; any other encoding throws
     * UNSUPPORTED_CONTENT_ENCODING. GZIPInputStream reads the gzip header as soon as it is
     * constructed, which is where the IOException mapped to GZIP_IO can come from.
     */
    static InputStream decodeStream(String contentEncoding, InputStream is) throws ApiException {
        if (is == null || contentEncoding == null || contentEncoding.equalsIgnoreCase("identity")) {
            return is;
        }
        try {
            if (contentEncoding.equalsIgnoreCase("gzip")) {
                return new GZIPInputStream(is);
            } else if (contentEncoding.equalsIgnoreCase("deflate")) {
                return new InflaterInputStream(is);
            }
        } catch (IOException e) {
            throw new ApiException(e, ApiException.ErrorType.GZIP_IO, null);
        }
        throw new ApiException("content encoding " + contentEncoding,
                ApiException.ErrorType.UNSUPPORTED_CONTENT_ENCODING, null);
    }

    /**
     * Returns null for a null stream; otherwise reads to the end of the stream and does not close
     * it.
     */
    static byte[] readFully(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copyStream(is, bytes);
        return bytes.toByteArray();
    }

    /**
     * A null body stays null instead of becoming an empty string.
     */
    static void setSuccessBody(ApiResponse response, byte[] body) {
        response.setBody(body == null ? null : new String(body, StandardCharsets.UTF_8));
    }

    static void setErrorBody(ApiResponse response, byte[] body) {
        response.errorBody = body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    /**
     * Copies in 8 KB chunks until read returns -1 and returns the number of bytes copied. Neither
     * stream is flushed or closed here.
     */
    static int copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            total += count;
        }
        return total;
    }

    /**
     * Builds the part header for a single form field named file, with the path inserted into the
     * quoted filename as given. The blank line at the end closes the part headers, so the file
     * bytes follow right after it.
     */
    static String multipartHeader(String fullFilePath) {
        return "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fullFilePath + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
    }

    /**
     * The leading CRLF ends the file bytes, and the trailing -- marks this as the closing
     * boundary.
     */
    static String multipartFooter() {
        return "\r\n--" + BOUNDARY + "--\r\n";
    }
}
