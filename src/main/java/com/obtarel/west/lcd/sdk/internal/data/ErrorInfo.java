/*
 * Immutable value object that carries an error type, a numeric code and a message to callbacks;
 * the code is whatever the caller passes, such as an HTTP status, a billing code, -1 or 500.
 */
package com.obtarel.west.lcd.sdk.internal.data;

import com.obtarel.west.lcd.sdk.LCDError;

public final class ErrorInfo implements LCDError {

    private final ErrorType errorType;
    private final int errorCode;
    private final String errorMessage;

    public ErrorInfo(ErrorType errorType, int errorCode, String errorMessage) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }
}
