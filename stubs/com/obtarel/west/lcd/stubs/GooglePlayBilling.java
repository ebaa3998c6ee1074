/*
 * Stand-in for Google Play's in-app billing service (AIDL v3). It answers isBillingSupported and
 * getSkuDetails from what its creator hands it; it holds no purchase and grants nothing.
 */
package com.obtarel.west.lcd.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

public final class GooglePlayBilling extends IInAppBillingService.Stub {

    private static final int UNAVAILABLE = 3;

    private final int billingSupported;
    private final int detailsResponse;
    private final Map<String, String> detailsBySku;

    public GooglePlayBilling(int billingSupported, int detailsResponse, Map<String, String> detailsBySku) {
        this.billingSupported = billingSupported;
        this.detailsResponse = detailsResponse;
        this.detailsBySku = detailsBySku;
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "InAppBillingService"), this);
    }

    @Override
    public int isBillingSupported(int version, String packageName, String type) {
        return version == 3 && type.equals("inapp") ? billingSupported : UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int version, String packageName, String type, Bundle query) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : query.getStringArrayList("ITEM_ID_LIST")) {
            if (detailsBySku.containsKey(sku)) {
                details.add(detailsBySku.get(sku));
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", detailsResponse);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    /**
     * In this stub every purchase, history and consume call answers code 3 (billing unavailable).
     * Google Play's service would return buy intents, owned purchases or consume results instead.
     */
    private static Bundle unavailable() {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", UNAVAILABLE);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
        return unavailable();
    }

    @Override
    public Bundle getPurchases(int version, String packageName, String type, String token) {
        return unavailable();
    }

    @Override
    public int consumePurchase(int version, String packageName, String token) {
        return UNAVAILABLE;
    }

    @Override
    public int stub(int version, String packageName, String type) {
        return UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int version, String packageName, List<String> old, String sku, String type, String payload) {
        return unavailable();
    }

    @Override
    public Bundle getBuyIntentExtraParams(int version, String packageName, String sku, String type, String payload, Bundle extra) {
        return unavailable();
    }

    @Override
    public Bundle getPurchaseHistory(int version, String packageName, String type, String token, Bundle extra) {
        return unavailable();
    }

    @Override
    public int isBillingSupportedExtraParams(int version, String packageName, String type, Bundle extra) {
        return UNAVAILABLE;
    }
}
