/*
 * Holds the result of one ApiRequest: status line, success or error body, byte counters and the
 * connection it came from. ApiClient.executeOnce fills it through package-private fields, and
 * callers read it through getters.
 */
package com.ixnoria.context.internal;

import java.net.HttpURLConnection;

public class ApiResponse {

    final ApiRequest request;
    int statusCode;
    String responseMessage;
    String body;
    String errorBody;
    /**
     * Set before the status is read, but executeOnce disconnects this connection before returning
     * the response.
     */
    HttpURLConnection connection;
    int bytesSent;
    int bytesReceived;
    boolean bodyConsumed = false;
    /**
     * For streamed request bodies executeOnce sets this to the same count as bytesSent.
     */
    int contentLength = 0;
    int compressedLength = 0;

    ApiResponse(ApiRequest request) {
        this.request = request;
    }

    void setBody(String body) {
        this.body = body;
    }

    public String getBody(){
        return body;
    }

    public String getErrorBody(){
        return errorBody;
    }

    /**
     * Returns the status code from the response message, eg 200, 404, 304.
     */
    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess(){
        // Integer division keeps only the hundreds digit: 204 / 100 = 2 is a success, while 304 /
        // 100 = 3 and 199 / 100 = 1 are not, and a status of 0 is not a success either.
        return (statusCode / 100 == 2);
    }

    public int getBytesSent() {
        return bytesSent;
    }

    public int getBytesReceived() {
        return bytesReceived;
    }

    public int getContentLength() {
        return contentLength;
    }

    public int getCompressedLength() {
        return compressedLength;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(ApiResponse.class.getSimpleName());
        sb.append("[");

        sb.append("statusCode=");
        sb.append(statusCode);
        sb.append(",");

        sb.append("tx=");
        sb.append(bytesSent);
        sb.append(",");

        sb.append("rx=");
        sb.append(bytesReceived);
        sb.append(",");

        sb.append("cont=");
        sb.append(contentLength);
        sb.append(",");

        sb.append("comp=");
        sb.append(compressedLength);
        sb.append(",");

        sb.append("responseMessage=");
        sb.append(responseMessage);
        sb.append(",");

        sb.append("body=");
        sb.append(body);
        sb.append(",");

        sb.append("errorBody=");
        sb.append(errorBody);

        sb.append("]");
        return sb.toString();
    }
}
