/*
 * Decides which failed attempts ApiClient.execute repeats and how long it waits in between,
 * retrying gateway-type statuses, socket timeouts and SSL connection resets.
 */
package com.ixnoria.context.internal;

import java.net.SocketTimeoutException;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * Applies a retry policy to responses and exceptions that may
 * be temporary errors.
 */
public class RetryPolicy {

    protected static final int[] RETRY_DELAYS_SECONDS = { 1, 2, 4, 7, 12, 20, 30, 60, 120 };
    static final RetryPolicy DEFAULT = new RetryPolicy();

    public boolean shouldRetryResponse(ApiResponse response) {
        int statusCode = response.getStatusCode();
        // Retries 503, 504 and every status from 520 up; 500, 502 and all 4xx statuses are not
        // retried.
        if (statusCode == 503 || statusCode == 504 || statusCode >= 520) {
            return true;
        }
        return false;
    }

    public boolean shouldRetryException(ApiException exception) {
        Throwable cause = exception.getCause();
        // An ApiException built from a message has no cause and is never retried.
        if (cause == null) return false;
        // Retry SSL connection resets and socket timeouts.
        if (cause instanceof SSLException) {
            SSLException sslException = (SSLException) cause;
            if (sslException.toString().toLowerCase(Locale.US).contains("connection reset by peer")) {
                return true;
            }
        }
        if (cause instanceof SocketTimeoutException) {
            return true;
        }
        return false;
    }

    public void sleepBeforeRetry(int retry) throws ApiException {
        // Indices past the end reuse the last entry: retry 3 waits 7 s, and retry 8 or later waits
        // 120 s.
        long sleepMillis = RETRY_DELAYS_SECONDS[Math.min(retry, RETRY_DELAYS_SECONDS.length - 1)] * 1000L;
        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag before throwing WAIT_INTERRUPT, which execute does not
            // catch, so it ends the retries.
            Thread.currentThread().interrupt();
            throw new ApiException(ie, ApiException.ErrorType.WAIT_INTERRUPT, null);
        }
    }
}
