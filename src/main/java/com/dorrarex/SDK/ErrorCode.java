package com.dorrarex.SDK;

/**
 * The SDK's error messages; the placeholders of each match the args that its callers log with it.
 */
public enum ErrorCode {
    FILE_ERROR_CREATE("could not create file [%s]"),
    DOWNLOAD_ERROR_REQUEST_FAILED("request [%s] failed statusCode:%d response:%s"),
    DOWNLOAD_ERROR_FAIL_BY_LENGTH_NOT_EQUAL("download [%s] to [%s] wrote %d bytes, but content length is %d"),
    API_ERROR_WHILE_SUBMIT_EXCEPTION("Got exception while trying to submit event data: %s");

    private final String message;

    ErrorCode(String message) {
        this.message = message;
    }

    /**
     * Returns the message instead of the constant name, so the format text is what string
     * conversion of a code yields.
     */
    @Override
    public String toString() {
        return message;
    }
}
