/*
 * Sends a batch of raw data rows to the server in one compressed, authenticated JSON post and
 * sorts the outcome into success or one of several failure codes. sendRawData builds the payload,
 * adds the account's auth fields, runs the request synchronously through HttpConnectionManager and
 * checks the reply's status field. Every path records one result line through logUploadResult,
 * plus an analytics event when the event manager is up. Each path also sets lastErrorCode, which
 * keeps the server's error_code only after a parsed reply whose status is not ok.
 */
package com.ixnoria.context.internal;

import java.util.Locale;

import com.ixnoria.context.core.ApiLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RawDataUploader {
    /**
     * Short result codes written into the upload log; the exception path logs the ApiException's
     * error type code instead.
     */
    private enum UploadResult {
        OK("s_ok"),
        SERVER_RESPONDED_ERROR("f_sre"),
        SERVER_RESPONSE_INVALID("f_sri"),
        JSON_ERROR("f_cjs");

        private final String code;

        UploadResult(final String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }
    }

    static final String logTag = RawDataUploader.class.getSimpleName();

    /**
     * Shared across calls; reset to 0 on every path except a parsed reply with a non-ok status,
     * where it becomes error_code, or -1 when that field is absent.
     */
    private static int lastErrorCode = 0;
    public static boolean sendRawData(
            final JSONArray rawDataJsonArray,
            final int dbJsonErrorCount,
            final boolean isBackendTriggered,
            final String networkType,
            final UploadScheduler.UploadTrigger callerType) {
        final long deviceId = HttpConnectionManager.getInstance().getAppUserId();
        final long postTimeInUtcMillis = System.currentTimeMillis();
        // Whole seconds, used both as the payload postTime and as the log timestamp; for example
        // 12345678 ms gives 12345.
        final long postTimeInUtcSeconds = postTimeInUtcMillis / 1000;
        final int rawDataRowCount = rawDataJsonArray.length();

        // With device id 42 and 3 rows the path is /raw/save/secure2/42/3/; a missing account
        // gives -1 as the id segment.
        final String path = String.format(Locale.US, "%s%d/%d/", "/raw/save/secure2/", deviceId, rawDataRowCount);
        Logger.logWithThread(logTag, String.format("[rawdata] send(): URL=%s #row=%d", path, rawDataRowCount));
        try {
            final JSONObject jObj = buildPayload(deviceId, postTimeInUtcSeconds, rawDataJsonArray, dbJsonErrorCount, isBackendTriggered);
            // Adds userId, token and appId; a JSONException here is handled the same as a
            // packaging failure.
            HttpConnectionManager.getInstance().addAuthParams(jObj);
            final ApiClient httpClient = HttpConnectionManager.getInstance().getHttpClient();
            try {
                final ApiRequest request = httpClient.post(path)
                        .setBody(jObj)
                        .enableCompression()
                        .setReadTimeout(60000)
                        .setConnectTimeout(60000)
                        .setUseCaches(false);
                final ApiResponse response = HttpConnectionManager.getInstance().execute(request);

                final long durationInMillis = System.currentTimeMillis() - postTimeInUtcMillis;

                if (response.isSuccess()) {
                    final JSONObject responseJObj = parseResponse(response.getBody());
                    // An HTTP success with an empty or non-JSON body is logged as f_sri and
                    // returns false.
                    if (responseJObj == null) {      // server failure
                        Logger.writeLog(logTag, "[rawdata] server returned invalid response.");
                        lastErrorCode = 0;
                        logUploadResult(postTimeInUtcSeconds, durationInMillis, networkType, UploadResult.SERVER_RESPONSE_INVALID.getCode(),
                                response.getBytesSent(), response.getBytesReceived(), rawDataRowCount,
                                response.getContentLength(), response.getCompressedLength(), callerType.getDescription(), isBackendTriggered);
                        return false;
                    }
                    else if (isSuccess(responseJObj)) {
                        Logger.logWithThread(logTag, "[rawdata] successful post.");
                        lastErrorCode = 0;
                        logUploadResult(postTimeInUtcSeconds, durationInMillis, networkType, UploadResult.OK.getCode(),
                                response.getBytesSent(), response.getBytesReceived(), rawDataRowCount,
                                response.getContentLength(), response.getCompressedLength(), callerType.getDescription(), isBackendTriggered);
                        return true;
                    }
                    else {  // server responded with failure code
                        Logger.writeLog(logTag, "[rawdata] server responded with error code.");
                        // The only branch that keeps a server error code; getLastErrorCode exposes
                        // it to callers after this returns false.
                        lastErrorCode = responseJObj.optInt("error_code", -1);
                        logUploadResult(postTimeInUtcSeconds, durationInMillis, networkType, UploadResult.SERVER_RESPONDED_ERROR.getCode(),
                                response.getBytesSent(), response.getBytesReceived(), rawDataRowCount,
                                response.getContentLength(), response.getCompressedLength(), callerType.getDescription(), isBackendTriggered);
                        return false;
                    }
                }
                else {   // server responded and error occurred
                    Logger.writeLog(logTag, "[rawdata] server responded error.");
                    lastErrorCode = 0;
                    logUploadResult(postTimeInUtcSeconds, durationInMillis, networkType, UploadResult.SERVER_RESPONDED_ERROR.getCode(),
                            response.getBytesSent(), response.getBytesReceived(), rawDataRowCount,
                            response.getContentLength(), response.getCompressedLength(), callerType.getDescription(), isBackendTriggered);
                    return false;
                }
            } catch (final ApiException e) {         // HTTP communication error
                Logger.writeLog(logTag, "[rawdata] ALHttpException:" + e.getMessage());
                lastErrorCode = 0;
                // The exception's own error type code replaces the enum codes on this path.
                final String failure = e.getErrorType().getCode();
                final long durationInMillis = System.currentTimeMillis() - postTimeInUtcMillis;
                final ApiResponse response = e.getResponse();
                // The exception may carry no response, so each byte count falls back to 0.
                final int txBytes = (response != null) ? response.getBytesSent() : 0;
                final int rxBytes = (response != null) ? response.getBytesReceived() : 0;
                final int contentBytes = (response != null) ? response.getContentLength() : 0;
                final int compressedBytes = (response != null) ? response.getCompressedLength() : 0;
                logUploadResult(postTimeInUtcSeconds, durationInMillis, networkType, failure, txBytes, rxBytes, rawDataRowCount,
                        contentBytes, compressedBytes, callerType.getDescription(), isBackendTriggered);
                return false;
            }
        } catch (JSONException e) {   // JSON failure while packaging content
            Logger.writeLog(logTag, "[rawdata] JSON error while packaging content:" + e.getMessage());
            lastErrorCode = 0;
            // Nothing was sent, so duration and byte counts are 0 and content bytes is the array's
            // serialized length in the platform default charset.
            logUploadResult(postTimeInUtcSeconds, 0, networkType, UploadResult.JSON_ERROR.getCode(), 0, 0, rawDataRowCount,
                    rawDataJsonArray.toString().getBytes().length, 0, callerType.getDescription(), isBackendTriggered);
            return false;
        }
    }

    public static int getLastErrorCode() {
        return lastErrorCode;
    }

    private static JSONObject parseResponse(final String response) {
        JSONObject jObj = null;
        // Null, empty and unparseable bodies all map to null, which sendRawData treats as an
        // invalid response.
        if (response == null || response.isEmpty()) {
            Logger.logWithThread(logTag, "[rawdata] server failure, failure, response empty.");
            return null;
        }
        try {
            jObj = new JSONObject(response);
        } catch (JSONException e) {            // JSON failure on server responded data
            Logger.logWithThread(logTag, "[rawdata] server failure, response JSON failure.");
            return null;
        }
        return jObj;
    }

    private static boolean isSuccess(final JSONObject jObj) {
        // A missing status defaults to error, so only an explicit ok in any letter case counts as
        // success.
        String status = jObj.optString("status", "error");
        if (status.equalsIgnoreCase("ok")) {
            return true;
        }
        else {
            Logger.logWithThread(logTag, "[rawdata] server failure, response with failure.");
            return false;
        }
    }

    private static JSONObject buildPayload(final long deviceId, final long postTimeInUtcSeconds, final JSONArray rawDataJsonArray,
                                           final int dbJsonErrorCount, boolean isBackendTriggered) throws JSONException {
        final JSONObject jObj = new JSONObject();
        jObj.put("deviceId", deviceId);
        jObj.put("data", rawDataJsonArray);
        jObj.put("postTime", postTimeInUtcSeconds);
        // realTime and errorCount are written only when set, so a normal upload with no stored
        // JSON errors carries just deviceId, data and postTime before the auth fields are added.
        if (isBackendTriggered) {
            jObj.put("realTime", 1);
        }
        if (dbJsonErrorCount > 0) {
            jObj.put("errorCount", dbJsonErrorCount);
        }
        return jObj;
    }

    private static void logUploadResult(
        final long postTimeInUtcSeconds,
        final long durationInMillis,
        final String networkType,
        final String result,
        final int txBytes,
        final int rxBytes,
        final int countRows,
        final int beforeDataBytes,
        final int afterDataBytes,
        final String caller,
        final boolean isBackendTriggered)
    {
        // For 850 ms, network wifi, result s_ok, 2048 bytes sent, 3 rows, 5000 content bytes and
        // 1900 compressed bytes, caller x and no backend trigger, this gives
        // 850,wifi,s_ok,2048,3,5000,1900,x,F.
        final String eventMsg = String.format(Locale.US, "%d,%s,%s,%d,%d,%d,%d,%s,%s",
                durationInMillis, networkType, result, txBytes, countRows, beforeDataBytes, afterDataBytes, caller, isBackendTriggered ? "T" : "F");
        Logger.logWithThread(logTag, String.format("[rawdata] PR,%d,%s", postTimeInUtcSeconds, eventMsg));
        ApiLogger.logEvent(postTimeInUtcSeconds, ApiLogger.ApiEndpoints.PR, eventMsg);

        // The analytics event is skipped until EventManager is initialized; its numbers are stored
        // as strings, and a packaging failure is only logged.
        if (EventManager.isInitialized()) {
            try {
                final JSONObject content = new JSONObject();
                content.put("network", networkType);
                content.put("result", result);
                content.put("count", String.valueOf(countRows));
                content.put("content_bytes", String.valueOf(beforeDataBytes));
                content.put("sent_bytes", String.valueOf(txBytes));
                content.put("duration_in_ms", String.valueOf(durationInMillis));
                content.put("initiator", caller);
                content.put("backend", String.valueOf(isBackendTriggered));
                final UploadRawDataEvent event = UploadRawDataEvent.create(content);
                EventManager.getInstance().recordEvent(event);
            } catch (JSONException e) {
                Logger.writeLog(logTag, "[rawdata] packaging JSON for analytics failed.");
            }
        }
    }
}
