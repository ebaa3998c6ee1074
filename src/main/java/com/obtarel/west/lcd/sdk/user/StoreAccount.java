/*
 * Names the two stores that Capabilities.getStoreType recognises.
 */
package com.obtarel.west.lcd.sdk.user;

public class StoreAccount {

    public static enum StoreType {
        GOOGLE, AMAZON,
    }
}
