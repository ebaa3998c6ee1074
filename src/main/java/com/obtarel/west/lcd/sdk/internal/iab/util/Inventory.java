package com.obtarel.west.lcd.sdk.internal.iab.util;

import java.util.HashMap;
import java.util.Map;

public final class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

    public void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    /** Null for a SKU that the store did not return. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}
