/*
 * Stand-in for the web view's renderer, which Robolectric lacks: it loads the SDK's page and taps
 * its link. It also runs the UI loop while a test waits.
 */
package com.obtarel.west.lcd.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebViewRenderer {

    public static void render(Activity activity) throws IOException {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // the SDK's web view lies over the game's views
        WebView view = (WebView) content.getChildAt(content.getChildCount() - 1);
        String url = shadowOf(view).getLastLoadedUrl();
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, url);
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        if (link.find()) {
            client.shouldOverrideUrlLoading(view, link.group(1));
        }
    }

    /** Runs the UI loop until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
