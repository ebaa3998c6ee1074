/*
 * Turns an Amazon product-data reply into the game's bundle list: each SKU entry of the server's
 * JSON array is looked up in the store's reply and merged with that entry's USD price, currency
 * and value. The result, or one error, goes to the handler's callback once per reply. Only
 * onProductDataResponse does anything; the other purchasing callbacks are empty, so this listener
 * serves product lookups alone.
 */
package com.obtarel.west.lcd.sdk.bank;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.data.ErrorInfo;
import com.obtarel.west.lcd.sdk.internal.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AmazonProductDataListener implements PurchasingListener {

    private final VCBundle.InventoryResponseHandler handler;
    /**
     * Entries are objects with sku, usdPrice, currency and value keys; their order here sets the
     * order of the bundle list.
     */
    private final JSONArray skuArray;

    AmazonProductDataListener(VCBundle.InventoryResponseHandler handler, JSONArray skuArray) {
        this.handler = handler;
        this.skuArray = skuArray;
    }

    @Override
    public final void onProductDataResponse(ProductDataResponse response) {
        // A failed or unsupported request becomes code 500 with the status name in the message,
        // and no bundles are built.
        if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            handler.callback.onComplete(null, new ErrorInfo(LCDError.ErrorType.LCD_ERROR, 500, "Product data request " + response.getRequestStatus()));
            return;
        }
        try {
            final List<VCBundle> bundles = new ArrayList<VCBundle>();
            for (int i = 0; i < skuArray.length(); i++) {
                final JSONObject item = skuArray.getJSONObject(i);
                final Product product = response.getProductData().get(item.getString("sku"));
                // SKUs the store does not return are left out.
                if (product != null) {
                    bundles.add(new VCBundle(product.getSku(), product.getTitle(), item.getDouble("usdPrice"), "USD",
                            product.getPrice(), product.getDescription(), item.getDouble("usdPrice"),
                            item.getString("currency"), item.getInt("value")));
                }
            }
            handler.callback.onComplete(bundles, null);
        } catch (JSONException e) {
            Logger.debug(VCBundle.tag, e.getMessage(), e);
            handler.callback.onComplete(null, new ErrorInfo(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()));
        }
    }

    @Override
    public final void onUserDataResponse(UserDataResponse response) {
    }

    @Override
    public final void onPurchaseResponse(PurchaseResponse response) {
    }

    @Override
    public final void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
