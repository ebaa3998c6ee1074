/*
 * Connects to the Play billing service and reads product details from it. setup binds the service
 * and reports back asynchronously: the listener gets a ready GoogleIAB once in-app billing is
 * supported, or an error carrying the billing code. queryInventory then asks the bound service for
 * the given SKUs and collects each returned JSON record into an Inventory keyed by SKU.
 */
package com.obtarel.west.lcd.sdk.internal.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.data.ErrorInfo;
import com.obtarel.west.lcd.sdk.internal.iab.util.IabException;
import com.obtarel.west.lcd.sdk.internal.iab.util.IabResult;
import com.obtarel.west.lcd.sdk.internal.iab.util.Inventory;
import com.obtarel.west.lcd.sdk.internal.iab.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class GoogleIAB {

    public static interface InventoryListener {
        void onInventoryLoaded(GoogleIAB store);

        void onError(LCDError error);
    }

    // Google Play billing response codes
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ERROR = 6;

    /**
     * The bound service and the app's package name are passed on every billing call.
     */
    private final IInAppBillingService service;
    private final String packageName;

    private GoogleIAB(IInAppBillingService service, String packageName) {
        this.service = service;
        this.packageName = packageName;
    }

    public static void setup(Activity activity, InventoryListener listener) {
        final String packageName = activity.getPackageName();
        // Setting the package restricts the bind to the Play Store's own service.
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                final IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    // API version 3 and the inapp type are used here and in queryInventory; 0
                    // means supported, and any other code is passed on unchanged as the error
                    // code.
                    final int response = service.isBillingSupported(3, packageName, "inapp");
                    if (response == 0) {
                        listener.onInventoryLoaded(new GoogleIAB(service, packageName));
                    } else {
                        listener.onError(new ErrorInfo(LCDError.ErrorType.LCD_ERROR, response, "In-app billing is not supported"));
                    }
                } catch (RemoteException e) {
                    listener.onError(new ErrorInfo(LCDError.ErrorType.LCD_ERROR, BILLING_UNAVAILABLE, e.getMessage()));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // A failed bind means onServiceConnected will not run, so the error is reported at once
        // with code 3.
        if (activity.bindService(intent, connection, Context.BIND_AUTO_CREATE) == false) {
            listener.onError(new ErrorInfo(LCDError.ErrorType.LCD_ERROR, BILLING_UNAVAILABLE, "Billing service is unavailable"));
        }
    }

    public Inventory queryInventory(List<String> skus) throws IabException {
        final Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        try {
            final Bundle details = service.getSkuDetails(3, packageName, "inapp", query);
            final int response = details.getInt("RESPONSE_CODE");
            // A non-zero RESPONSE_CODE throws with that code, before DETAILS_LIST is read.
            if (response != 0) {
                throw new IabException(new IabResult(response, "getSkuDetails failed"));
            }
            final Inventory inventory = new Inventory();
            // SKUs the store does not know are absent from the list, so the Inventory holds
            // nothing for them.
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
            return inventory;
        } catch (RemoteException | JSONException e) {
            throw new IabException(new IabResult(ERROR, e.getMessage()));
        }
    }
}
