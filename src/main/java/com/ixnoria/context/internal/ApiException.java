package com.ixnoria.context.internal;

/**
 * Carries an ErrorType and the response as filled so far. The response can be null, as when a
 * backoff wait is interrupted.
 */
public class ApiException extends Exception {

    /**
     * Each type has a short code, returned by getCode, for reporting.
     */
    public enum ErrorType {
        MALFORMED_URL("f_cmu"),
        NETWORK_IO("f_cio"),
        GZIP_IO("f_czi"),
        JSON("f_cjs"),
        WAIT_INTERRUPT("f_cin"),
        ENCODING("f_cen"),
        UNSUPPORTED_CONTENT_ENCODING("f_cco");

        private final String code;

        ErrorType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private ErrorType type;
    private ApiResponse response;

    /**
     * Constructs a new {@code ApiException} with the specified detail message,
     * {@code ErrorType} and {@code ApiResponse}.
     *
     * @param detailMessage the detail message for this exception.
     * @param type the {@code ErrorType}
     * @param response the {@code ApiResponse}
     */
    public ApiException(String detailMessage, ErrorType type, ApiResponse response) {
        super(detailMessage);
        this.type = type;
        this.response = response;
    }

    /**
     * Constructs a new {@code ApiException} with the cause,
     * {@code ErrorType} and {@code ApiResponse}.
     *
     * @param cause the cause for this exception.
     * @param type the {@code ErrorType}
     * @param response the {@code ApiResponse}
     */
    public ApiException(Throwable cause, ErrorType type, ApiResponse response) {
        // With a cause, RetryPolicy can inspect it. Exceptions built from a message alone have no
        // cause and are never retried.
        super(cause);
        this.type = type;
        this.response = response;
    }

    /**
     * Gets the {@link ApiResponse}.
     *
     * @return the {@code ApiResponse}.
     */
    public ApiResponse getResponse() {
        return response;
    }

    /**
     * Gets the {@link ErrorType}.
     *
     * @return the {@code ErrorType}
     */
    public ErrorType getErrorType() {
        return type;
    }
}
