/*
 * Describes one virtual-currency bundle and loads the bundle list for the current store. getAsList
 * fetches the server inventory from /bank/inventory, then InventoryResponseHandler builds bundles
 * from it. In sandbox mode it builds them directly. For Google it joins the inventory with
 * GoogleIAB store details, and for Amazon it hands off to AmazonIAB product data. purchase sends
 * one bundle's fields to the web view PURCHASE action, and the resulting balance comes back
 * through Wallet.BalanceResponseHandler.
 */
package com.obtarel.west.lcd.sdk.bank;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.config.Capabilities;
import com.obtarel.west.lcd.sdk.internal.data.ErrorInfo;
import com.obtarel.west.lcd.sdk.internal.iab.AmazonIAB;
import com.obtarel.west.lcd.sdk.internal.iab.GoogleIAB;
import com.obtarel.west.lcd.sdk.internal.iab.util.IabException;
import com.obtarel.west.lcd.sdk.internal.iab.util.Inventory;
import com.obtarel.west.lcd.sdk.internal.iab.util.SkuDetails;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.ApiClient;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VCBundle {

    public static interface VCBundleCallback {
        void onComplete(List<VCBundle> items, LCDError error);
    }

    static final String tag = VCBundle.class.getSimpleName();

    private String sku;
    private String title;
    /**
     * Price in the store currency named by priceCode; sandbox bundles hold -1 here.
     */
    private double price;
    private String priceCode;
    private String detail;
    /**
     * Localized text from formatDisplayPrice for the bundle's price and currency code.
     */
    private String displayPrice;
    /**
     * Price in US dollars as given by the server inventory.
     */
    private double usdPrice;
    private String currency;
    /**
     * Integer amount taken from the server's "value" field, separate from the price fields.
     */
    private int value;

    VCBundle(String sku, String title, double price, String priceCode, String displayPrice, 
            String detail, double usdPrice, String currency, int value) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.priceCode = priceCode;
        this.displayPrice = displayPrice;
        this.detail = detail;
        this.usdPrice = usdPrice;
        this.currency = currency;
        this.value = value;
    }

    public String getSKU() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public double getPrice() {
        return price;
    }

    public String getPriceCode() {
        return priceCode;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public double getUsdPrice() {
        return usdPrice;
    }

    public String getDetail() {
        return detail;
    }

    public String getCurrency() {
        return currency;
    }

    public int getValue() {
        return value;
    }

    /**
     * Asynchronous: the result arrives through callback once the server inventory and, outside
     * sandbox, the store catalog have been read.
     */
    public static void getAsList(final Activity activity, final VCBundleCallback callback) {
        ApiClient.request(activity, ApiClient.HttpMethod.GET, "/bank/inventory", null, null, new InventoryResponseHandler(activity, callback));
    }

    /**
     * Throws for a null or finishing activity; a JSON build failure is reported through the
     * callback as error 500 instead of starting the purchase.
     */
    public void purchase(final Activity activity, final Wallet.WalletCallback callback) {
        if (activity == null || activity.isFinishing()) {
            throw new InvalidParameterException();
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("sku", sku);
            payload.put("title", title);
            payload.put("price", price);
            payload.put("priceCode", priceCode);
            payload.put("detail", detail);
            payload.put("usdPrice", usdPrice);
            payload.put("currency", currency);
            payload.put("value", value);

            // The web view's reply is parsed as a wallet balance by the same handler that
            // Wallet.getCurrentBalance uses.
            SDKWebViewManager.getInstance().start(activity, SDKWebViewManager.Action.PURCHASE, payload, new Wallet.BalanceResponseHandler(callback));
        } catch (JSONException e) {
            LCDError errorInfo = new ErrorInfo(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage());
            if (callback != null) {
                callback.onComplete(null, errorInfo);
            }
        }
    }

    /**
     * The server payload must contain an "items" array whose entries each have "sku", "usdPrice",
     * "currency" and "value". Missing keys raise JSONException, which becomes an error 500 through
     * the callback.
     */
    static final class InventoryResponseHandler implements SDKWebViewManager.ResponseCallback {

        private Activity activity;
        VCBundleCallback callback;

        public InventoryResponseHandler(Activity activity, VCBundleCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public final void onSuccess(JSONObject payload) {
            Logger.debug(VCBundle.tag, "payload : " + payload.toString());
            try {
                StoreAccount.StoreType storeType = null;
                final JSONArray skuArray = payload.getJSONArray("items");

                // Sandbox bundles skip any store lookup. They have a null title and priceCode,
                // price -1, an empty detail, and a display price formatted in USD from usdPrice.
                if (Capabilities.isSandbox()) {
                    final List<VCBundle> bundles = new ArrayList<VCBundle>();
                    for (int i = 0; i < skuArray.length(); i++) {
                        final JSONObject item = skuArray.getJSONObject(i);
                        String sku = item.getString("sku");
                        bundles.add(new VCBundle(sku, null, -1, null,
                                VCBundle.formatDisplayPrice("USD", item.getDouble("usdPrice")), "",
                                item.getDouble("usdPrice"), item.getString("currency"),
                                item.getInt("value")));
                    }
                    if (callback != null) {
                        callback.onComplete(bundles, null);
                    }
                } else {
                    storeType = Capabilities.getStoreType();

                    if (storeType == StoreAccount.StoreType.GOOGLE) {
                        // GoogleIAB.setup reports back through StoreInventoryListener, which
                        // finishes building the list.
                        GoogleIAB.setup(activity, new StoreInventoryListener(skuArray, callback));
                    } else if (storeType == StoreAccount.StoreType.AMAZON) {
                        // The Amazon path passes this handler and the raw item array on, so its
                        // listener can complete the same callback.
                        AmazonIAB.requestProductData(extractSkus(skuArray),
                                new AmazonProductDataListener(this, skuArray));
                    } else {
                        // Any other store type, including null, ends with an error 404 through the
                        // callback.
                        String errorMessage = "'getAsList' for store type " + storeType + " is unsupported";
                        Logger.error(VCBundle.tag, errorMessage);
                        if (callback != null) {
                            callback.onComplete(null, new ErrorInfo(LCDError.ErrorType.LCD_ERROR, 404, errorMessage));
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.debug(VCBundle.tag, e.getMessage(), e);
                LCDError errorInfo = new ErrorInfo(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage());
                if (callback != null) {
                    callback.onComplete(null, errorInfo);
                }
            }
        }

        @Override
        public final void onFailure(LCDError error) {
            if (callback != null) {
                callback.onComplete(null, error);
            }
        }
    }

    /**
     * Joins the server item list with Google store details once the store connection is ready.
     */
    private static final class StoreInventoryListener implements GoogleIAB.InventoryListener {

        private JSONArray skuArray;
        private VCBundleCallback callback;

        public StoreInventoryListener(JSONArray skuArray, VCBundleCallback callback) {
            this.skuArray = skuArray;
            this.callback = callback;
        }

        @Override
        public final void onInventoryLoaded(GoogleIAB store) {
            try {
                // One synchronous query fetches store details for every SKU listed by the server.
                final Inventory inventory = store.queryInventory(extractSkus(skuArray));

                final List<VCBundle> bundles = new ArrayList<VCBundle>();
                for (int i = 0; i < skuArray.length(); i++) {
                    JSONObject item = skuArray.getJSONObject(i);
                    String sku = item.getString("sku");
                    SkuDetails p = inventory.getSkuDetails(sku);
                    // Server items that the store has no details for are dropped from the result,
                    // so the list can be shorter than "items".
                    if (p != null) {
                        double price = item.getDouble("usdPrice");
                        String currencyCode = "USD";
                        // Store micros, when present, replace the server USD price and are rounded
                        // up to cents. Example: "1234567" micros gives 1.234567 and then 1.24 in
                        // the store currency. Without micros, the price stays in USD.
                        if (p.getPriceAmountMicros() != null && p.getPriceAmountMicros().isEmpty() == false) {
                            price = Long.parseLong(p.getPriceAmountMicros()) / 1000000D;
                            price = BigDecimal.valueOf(price).setScale(2, BigDecimal.ROUND_CEILING).doubleValue();
                            currencyCode = p.getPriceCurrencyCode();
                        }
                        final VCBundle bundle = new VCBundle(sku, p.getTitle(), price,
                                currencyCode, VCBundle.formatDisplayPrice(currencyCode, price),
                                p.getDescription(), item.getDouble("usdPrice"),
                                item.getString("currency"), item.getInt("value"));
                        bundles.add(bundle);
                    }
                }

                callback.onComplete(bundles, null);

            } catch (JSONException e) {
                Logger.debug(VCBundle.tag, e.getMessage(), e);
                LCDError errorInfo = new ErrorInfo(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage());
                callback.onComplete(null, errorInfo);

            } catch (IabException e) {
                Logger.debug(VCBundle.tag, e.getMessage(), e);
                // Store failures keep the store's own response code and message instead of 500.
                LCDError errorInfo = new ErrorInfo(LCDError.ErrorType.LCD_ERROR, e.getResult().getResponse(), e.getResult().getMessage());
                callback.onComplete(null, errorInfo);
            }
        }

        @Override
        public final void onError(LCDError error) {
            callback.onComplete(null, error);
        }
    }

    /**
     * Formats the amount in the device locale with the currency's default fraction digits, for
     * example two for USD and zero for JPY. If Currency rejects the code, it falls back to plain
     * concatenation such as "USD1.99".
     */
    private static String formatDisplayPrice(String currencyCode, double price) {
        String displayValue = currencyCode + price;
        try {
            Currency currency = Currency.getInstance(currencyCode);
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(currency);
            format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            displayValue = format.format(price);
        } catch (IllegalArgumentException e) {
            Logger.warn(tag, "Error creating display price: " + e.toString());
        }
        return displayValue;
    }

    /**
     * Stops at the first malformed entry, so SKUs after it are left out even when they are well
     * formed.
     */
    private static List<String> extractSkus(JSONArray skuObjectArray) {
        List<String> skuList = new ArrayList<String>();
        try {
            for (int i = 0; i < skuObjectArray.length(); i++) {
                skuList.add(skuObjectArray.getJSONObject(i).getString("sku"));
            }
        } catch (JSONException e) {
            // keep the SKUs read so far
        }
        return skuList;
    }

}
