/*
 * Uploads one log file to the server synchronously and reports the outcome as a single
 * comma-separated log line. The request goes through the shared HttpConnectionManager client, so
 * that manager must be initialized and an account present before calling. The method returns true
 * only when the response reports success; a failed response or an ApiException gives false.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.AccountManager;

import java.io.File;
import java.util.Locale;

public final class LogUploader {
	static final String logTag = LogUploader.class.getSimpleName();

	public static boolean uploadLogFile(final File file) {
        Preconditions.requireNonNull(file, "file");
        // Timing starts before the request is built, so the logged duration covers request setup
        // as well as the network round trip.
        final long postTimeInUtcMillis = System.currentTimeMillis();

		String ixnoriaUid = AccountManager.getInstance().getAccount().getIxnoriaUid();
		// For ixnoriaUid "abc" this gives "/upload/log/?ixnoriaUid=abc".
		String path = String.format("%s?aloharUid=%s", "/upload/log/", ixnoriaUid);
        final ApiClient httpClient = HttpConnectionManager.getInstance().getHttpClient();
        final String fileName = file.getName();
        try {
            final ApiRequest request = httpClient.post(path)
                    .setBody(file)
                    .setReadTimeout(60000)
                    .setConnectTimeout(60000)
                    .setUseCaches(false)
                    .enableMultipart();
            final ApiResponse response = HttpConnectionManager.getInstance().execute(request);

            final long durationInMillis = System.currentTimeMillis() - postTimeInUtcMillis;
            Logger.logWithThread(logTag, "[postlog] post duration=" + durationInMillis + "ms.");

            if (response.isSuccess()) {
                logUploadEvent("S", fileName, response.getBytesSent(), response.getBytesReceived(), durationInMillis);
                return true;
            } else {
                Logger.writeLog(logTag, "[postlog] failed. body=" + response.getBody());
                Logger.writeLog(logTag, "[postlog] failed. error=" + response.getErrorBody());
                logUploadEvent("F", fileName, response.getBytesSent(), response.getBytesReceived(), durationInMillis);
                return false;
            }
        } catch (ApiException e) {
            Logger.writeLog(logTag, "[postlog] failed. exception=" + e.getMessage());
            final long durationInMillis = System.currentTimeMillis() - postTimeInUtcMillis;
            // No response is available on this path, so both byte counts are logged as 0.
            logUploadEvent("F", fileName, 0, 0, durationInMillis);
            return false;
        }
	}

    /**
     * For result S, file a.log, 1200 bytes sent, 80 received and 350 ms, this logs [postlog]
     * PL,S,a.log,1200,80,350.
     */
    private static void logUploadEvent(final String result, final String fileName, int txBytes, int rxBytes, long durationInMillis) {
        final String eventMsg = String.format(Locale.US, "%s,%s,%d,%d,%d", result, fileName, txBytes, rxBytes, durationInMillis);
        Logger.logWithThread(logTag, String.format("[postlog] PL,%s", eventMsg));
    }

	/**
	 * Throws even if reached through reflection, keeping the class static-only.
	 */
	private LogUploader() {
		throw new IllegalStateException("Cannot instantiate this class.");
	}
}
