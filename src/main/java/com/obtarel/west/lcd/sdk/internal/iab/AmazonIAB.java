/*
 * Bridges to the Amazon purchasing service; init must run before requestProductData, which
 * registers the given listener and then asks for the listed SKUs.
 */
package com.obtarel.west.lcd.sdk.internal.iab;

import android.app.Activity;
import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;

import java.util.HashSet;
import java.util.List;

public final class AmazonIAB {

    private static Context context;

    public static void init(Activity activity) {
        context = activity.getApplicationContext();
    }

    public static void requestProductData(List<String> skus, PurchasingListener listener) {
        PurchasingService.registerListener(context, listener);
        // The set drops duplicate SKUs.
        PurchasingService.getProductData(new HashSet<String>(skus));
    }
}
