/*
 * Checked exception of the SDK's API; getJsonException joins a message and a cause text as
 * "message: cause".
 */
package com.seldaria.jmdata.exception;

@SuppressWarnings("serial")
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }

    public static ApiException getJsonException(String message, String cause) {
        return new ApiException(message + ": " + cause);
    }
}
