/*
 * Drives a whole game session against the server named in lcd.json: init, a new session, listing
 * bundles, buying the first one, reading the balance, reporting an event and pausing. Asynchronous
 * results are stored in fields, and each step waits on them before going on.
 */
package com.obtarel.west.lcd.sdk;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.bank.VCBundle;
import com.obtarel.west.lcd.sdk.bank.Wallet;
import com.obtarel.west.lcd.stubs.WebViewRenderer;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A game's use of the SDK, against the LcdServer that lcd.json names. */
public class GameExample extends SdkTestBase {

    private List<VCBundle> bundles;
    private Wallet wallet;

    @Test
    public void play() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LCDSDK.init(activity, handler(LCDSDK.EventHandler.class));
        resumeWithNewSession();
        System.out.println("user id " + LCDSDK.getCurrentUser().getId());
        // The callback only stores the list; the wait below holds the test until it is set.
        VCBundle.getAsList(activity, (items, error) -> bundles = items);
        WebViewRenderer.waitFor(() -> bundles != null);
        for (VCBundle bundle : bundles) {
            System.out.println("bundle " + bundle.getSKU() + ", " + bundle.getValue() + " " + bundle.getCurrency() + ": " + bundle.getDisplayPrice());
        }
        bundles.get(0).purchase(activity, (w, error) -> System.out.println("wallet after purchase " + w.getBalance() + " " + w.getCurrency()));
        WebViewRenderer.render(activity);
        Wallet.getCurrentBalance(activity, (w, error) -> wallet = w);
        WebViewRenderer.waitFor(() -> wallet != null);
        System.out.println("balance " + wallet.getBalance() + " " + wallet.getCurrency());
        // Arguments: section battle, action win, gold 30, value stage-1; the null label is left
        // out of the posted event.
        LCDSDK.reportEvent("battle", "win", 30L, "stage-1", null);
        LCDSDK.pause(activity);
        // the pause's session reply is the second session update
        WebViewRenderer.waitFor(() -> events.stream().filter(e -> e.startsWith("onSessionUpdate")).count() == 2);
    }
}
