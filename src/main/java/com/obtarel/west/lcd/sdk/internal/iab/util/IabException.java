/*
 * Checked exception that carries a billing result; its message is the result's message and the
 * code stays reachable through getResult.
 */
package com.obtarel.west.lcd.sdk.internal.iab.util;

public final class IabException extends Exception {

    private final IabResult result;

    public IabException(IabResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
