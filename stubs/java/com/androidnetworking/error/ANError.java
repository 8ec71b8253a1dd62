/*
 * Stand-in for Fast Android Networking's com.androidnetworking.error.ANError: the HTTP status of a
 * failed request (0 for a connection or parse error) and its body or detail.
 */
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;
    private final String errorBody;

    public ANError(int errorCode, String errorBody) {
        super(errorBody);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
