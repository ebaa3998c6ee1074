/*
 * Stand-in for the Amazon Appstore, a Robolectric shadow: it answers product data requests from its
 * catalog; it holds no purchase and grants nothing.
 */
package com.obtarel.west.lcd.stubs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.RequestId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PurchasingService.class)
public class ShadowPurchasingService {

    /** The store's products by SKU; null makes every product request fail. */
    public static Map<String, Product> catalog;
    private static PurchasingListener listener;

    public static void offer(String sku, String title, String description, String price) {
        catalog.put(sku, new ProductBuilder().setSku(sku).setProductType(ProductType.CONSUMABLE).setTitle(title)
                .setDescription(description).setPrice(price).setSmallIconUrl("").build());
    }

    /**
     * Only the listener is kept and the context is ignored. The Amazon Appstore SDK uses that
     * context to reach the store.
     */
    @Implementation
    protected static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    @Implementation
    protected static RequestId getProductData(Set<String> skus) {
        Map<String, Product> found = new HashMap<>(catalog == null ? Map.of() : catalog);
        found.keySet().retainAll(skus);
        Set<String> unavailable = new HashSet<>(skus);
        unavailable.removeAll(found.keySet());
        RequestId requestId = new RequestId();
        ProductDataResponse response = new ProductDataResponseBuilder().setRequestId(requestId).setProductData(found)
                .setUnavailableSkus(unavailable).setRequestStatus(catalog == null
                        ? ProductDataResponse.RequestStatus.FAILED : ProductDataResponse.RequestStatus.SUCCESSFUL)
                .build();
        new Handler(Looper.getMainLooper()).post(() -> listener.onProductDataResponse(response));
        return requestId;
    }
}
