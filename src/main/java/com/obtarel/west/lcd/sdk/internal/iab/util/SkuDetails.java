/*
 * Wraps one JSON record from the billing service's DETAILS_LIST and reads its fields by key; every
 * getter uses optString, so a missing key yields an empty string rather than an exception.
 */
package com.obtarel.west.lcd.sdk.internal.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {

    private final JSONObject details;

    public SkuDetails(String json) throws JSONException {
        details = new JSONObject(json);
    }

    public String getSku() {
        return details.optString("productId");
    }

    public String getTitle() {
        return details.optString("title");
    }

    public String getDescription() {
        return details.optString("description");
    }

    public String getPriceCurrencyCode() {
        return details.optString("price_currency_code");
    }

    /** Empty when the store gives none. */
    public String getPriceAmountMicros() {
        return details.optString("price_amount_micros");
    }
}
