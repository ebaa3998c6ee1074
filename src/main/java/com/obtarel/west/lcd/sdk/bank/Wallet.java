/*
 * Holds a virtual-currency balance read from the server. getCurrentBalance asks /bank/balance for
 * it, and BalanceResponseHandler turns the JSON reply into a Wallet for the caller's callback.
 * VCBundle.purchase uses the same handler for the balance returned after a purchase.
 */
package com.obtarel.west.lcd.sdk.bank;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.internal.data.ErrorInfo;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.web.ApiClient;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Wallet {

    public static interface WalletCallback {
        void onComplete(Wallet wallet, LCDError error);
    }

    private static final String tag = Wallet.class.getSimpleName();

    private int balance;
    private String currency;

    Wallet(int balance, String currency) {
        this.balance = balance;
        this.currency = currency;
    }

    public int getBalance() {
        return balance;
    }

    public String getCurrency() {
        return currency;
    }

    public static void getCurrentBalance(final Activity activity, final WalletCallback callback) {
        ApiClient.request(activity, ApiClient.HttpMethod.GET, "/bank/balance", null, null, new BalanceResponseHandler(callback));
    }

    /**
     * Converts a reply with an integer "balance" and a string "currency" into a Wallet. A missing
     * or mistyped field is delivered as an error 500 with a null wallet.
     */
    static final class BalanceResponseHandler implements SDKWebViewManager.ResponseCallback {

        private WalletCallback callback;

        public BalanceResponseHandler(WalletCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onSuccess(final JSONObject payload) {
            // With a null callback, the reply is not parsed at all and the result is dropped.
            if (callback != null) {
                try {
                    Wallet wallet = new Wallet(payload.getInt("balance"), payload.getString("currency"));
                    callback.onComplete(wallet, null);
                } catch (JSONException e) {
                    Logger.debug(tag, e.getMessage(), e);
                    LCDError errorInfo = new ErrorInfo(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage());
                    callback.onComplete(null, errorInfo);
                }
            }
        }

        @Override
        public final void onFailure(final LCDError error) {
            // Server and transport errors are forwarded unchanged, always with a null wallet.
            if (callback != null) {
                callback.onComplete(null, error);
            }
        }

    }

}
