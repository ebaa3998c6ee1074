package com.obtarel.west.lcd.sdk;

/** An error reported to the game. The code is an HTTP status or a store's response code. */
public interface LCDError {

    public static enum ErrorType {
        LCD_ERROR,
    }

    ErrorType getErrorType();

    int getErrorCode();

    String getErrorMessage();
}
