/*
 * Tests bundle listing, purchasing and balance against the stub server and the Google Play and
 * Amazon Appstore stubs. list restarts the SDK on every call and picks the store through the
 * installer package name. It waits for the getAsList callback and flattens the bundles or error
 * code into one string. Each test compares that string with the expected catalogue.
 */
package com.obtarel.west.lcd.sdk.bank;

import static org.junit.Assert.*;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.SdkTestBase;
import com.obtarel.west.lcd.stubs.GooglePlayBilling;
import com.obtarel.west.lcd.stubs.ShadowPurchasingService;
import com.obtarel.west.lcd.stubs.WebViewRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Makes Robolectric use ShadowPurchasingService in place of Amazon's PurchasingService for every
 * test here.
 */
@Config(shadows = ShadowPurchasingService.class)
public class BankTest extends SdkTestBase {

    private List<VCBundle> bundles;
    private Wallet wallet;
    private LCDError error;

    /** Lists the bundles as the installer's store prices them; sandbox without one. */
    private String list(String installer) throws Exception {
        start(null);
        if (installer != null) {
            // Sandbox off plus an installer name sends the price request to that store. With null,
            // prices come from the server's inventory, as sandboxBundleBoughtGrowsBalance shows.
            setCapability("sandbox", false);
            activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), installer);
        }
        // Both fields are reset because list runs several times per test. Otherwise waitFor would
        // return at once on the previous values.
        bundles = null;
        error = null;
        VCBundle.getAsList(activity, (items, e) -> { bundles = items; error = e; });
        // waitFor stops after about 10 s without failing. If neither field is set by then, list
        // returns an empty string.
        WebViewRenderer.waitFor(() -> bundles != null || error != null);
        String text = error == null ? "" : "error " + error.getErrorCode();
        // On error, bundles stays null, so the loop runs over an empty list and the text is just
        // "error N".
        for (VCBundle b : bundles == null ? List.<VCBundle>of() : bundles) {
            // In sandbox, gold_100 becomes "gold_100 null  -1.0 null $0.99 0.99 gold 100; ". Here
            // title is null, detail is empty (hence two spaces), price is -1.0 and price code is
            // null.
            text += b.getSKU() + " " + b.getTitle() + " " + b.getDetail() + " " + b.getPrice() + " " + b.getPriceCode() + " "
                    + b.getDisplayPrice() + " " + b.getUsdPrice() + " " + b.getCurrency() + " " + b.getValue() + "; ";
        }
        return text;
    }

    @Test
    public void sandboxBundleBoughtGrowsBalance() throws Exception {
        // The SKUs, prices and values match LcdServer's INVENTORY.
        assertEquals("gold_100 null  -1.0 null $0.99 0.99 gold 100; gold_550 null  -1.0 null $4.99 4.99 gold 550; "
                + "gold_1200 null  -1.0 null $9.99 9.99 gold 1200; ", list(null));
        // The purchase needs a server session, which the rendered create_session page supplies.
        resumeWithNewSession();
        // Index 2 is gold_1200. The server adds 1200 to this new user's balance, which starts at
        // 0.
        bundles.get(2).purchase(activity, (w, e) -> wallet = w);
        WebViewRenderer.render(activity);
        assertEquals(1200, wallet.getBalance());
        wallet = null;
        // Reading the balance again shows the purchase was stored on the server for the same user.
        Wallet.getCurrentBalance(activity, (w, e) -> wallet = w);
        WebViewRenderer.waitFor(() -> wallet != null);
        assertEquals("1200 gold", wallet.getBalance() + " " + wallet.getCurrency());

        // gold_9 is not in the server's inventory, so the purchase page answers with error 404.
        new VCBundle("gold_9", null, -1, null, "", "", 1, "gold", 9).purchase(activity, (w, e) -> error = e);
        WebViewRenderer.render(activity);
        assertEquals(404, error.getErrorCode());
    }

    @Test
    public void storesPriceBundles() throws Exception {
        // Building the stub registers it as Play's billing service. gold_550 has no title or
        // description, and gold_1200 has no price.
        new GooglePlayBilling(0, 0, Map.of("gold_550", "{\"productId\":\"gold_550\",\"price_amount_micros\":\"1100000\",\"price_currency_code\":\"EUR\"}",
                "gold_1200", "{\"productId\":\"gold_1200\",\"title\":\"Chest\",\"description\":\"Lots\"}",
                "gold_100", "{\"productId\":\"gold_100\",\"title\":\"Pouch\",\"description\":\"Some\","
                + "\"price_amount_micros\":\"1234567\",\"price_currency_code\":\"EUR\"}"));
        // 1234567 micros gives 1.24 EUR, shown as €1.24, and 1100000 gives 1.1. gold_1200 has no
        // store price, so it keeps 9.99 USD.
        assertEquals("gold_100 Pouch Some 1.24 EUR €1.24 0.99 gold 100; gold_550   1.1 EUR €1.10 4.99 gold 550; "
                + "gold_1200 Chest Lots 9.99 USD $9.99 9.99 gold 1200; ",
                list("com.android.vending"));

        // gold_550 is missing from this catalogue and drops out of the list. The store's price
        // string becomes only the display price, while price stays the USD price.
        ShadowPurchasingService.catalog = new HashMap<>();
        ShadowPurchasingService.offer("gold_1200", "Chest", "Lots", "$9.49");
        ShadowPurchasingService.offer("gold_100", "Pouch", "Some", "$0.89");
        assertEquals("gold_100 Pouch Some 0.99 USD $0.89 0.99 gold 100; gold_1200 Chest Lots 9.99 USD $9.49 9.99 gold 1200; ",
                list("com.amazon.venezia"));
    }

    @Test
    public void storeErrorsReachCallback() throws Exception {
        // Billing-supported code 3, details code 6, a failed Amazon request (500) and an unknown
        // installer (404) each reach the callback as that code.
        new GooglePlayBilling(3, 0, Map.of());
        assertEquals("error 3", list("com.android.vending"));
        new GooglePlayBilling(0, 6, Map.of());
        assertEquals("error 6", list("com.android.vending"));
        ShadowPurchasingService.catalog = null;
        assertEquals("error 500", list("com.amazon.venezia"));
        assertEquals("error 404", list("com.example.market"));
    }
}
