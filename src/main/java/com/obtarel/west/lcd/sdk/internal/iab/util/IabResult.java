/*
 * Pairs a Play billing response code with a message; GoogleIAB builds one only for non-zero codes,
 * wrapped in an IabException.
 */
package com.obtarel.west.lcd.sdk.internal.iab.util;

public final class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }
}
