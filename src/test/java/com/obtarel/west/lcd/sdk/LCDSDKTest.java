/*
 * Checks the SDK's outward behaviour through recorded handler events and the server's request log:
 * capabilities sent to a Unity handler, a notification-opened start that makes a session through
 * the web view, pause and resume reports with the push token, analytics posting, renewal of a
 * token near expiry, and handling of a rejected token.
 */
package com.obtarel.west.lcd.sdk;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.internal.config.Credentials;
import com.obtarel.west.lcd.stubs.WebViewRenderer;

import com.obtarel.west.lcd.sdk.internal.unity.UnityEnventHandler;

import org.junit.Test;

public class LCDSDKTest extends SdkTestBase {

    @Test
    public void initPushesCapabilitiesToUnity() throws Exception {
        start(null, handler(UnityEnventHandler.class), 3600, 0);
        // The pushed JSON holds the four lcd.json flags plus sdkVersion, and it is the first event
        // recorded.
        assertEquals("onCapabilitiesUpdate {\"sandbox\":true,\"staging\":false,\"debugLog\":true,\"fullScreen\":false,\"sdkVersion\":\"1.0.0\"}", events.get(0));
        assertTrue(LCDSDK.isSandbox());
        assertEquals("1.0.0", LCDSDK.getSDKVersion());
    }

    /** Opened from a notification: session, pause, resume, event. */
    @Test
    public void sessionIsMadeThroughWebViewThenReported() throws Exception {
        LCDSDK.instance = null;
        assertNull(LCDSDK.getCurrentUser());
        start(new Intent().putExtra("LCDEvent", "Notification").putExtra("message", "hi").putExtra("messageId", "m1"));
        resumeWithNewSession();
        final String userId = LCDSDK.getCurrentUser().getId();
        // The notification's message arrives after the page flow starts but before the page
        // appears.
        assertEquals("[onSDKWebViewProcess STARTED, onRemoteMessage hi m1, onSDKWebViewProcess APPEARED, onSDKWebViewProcess FINISHED]",
                events.subList(0, 4).toString());
        assertTrue(events.get(4).startsWith("onSessionUpdate {") && events.get(4).contains(userId));
        assertEquals("GET /webview/create_session user " + userId + " -> 200", server.log.get(0));

        LCDSDK.pause(activity);
        // Stored between pause and resume, so the pause report carries deviceToken null and the
        // resume report push-1.
        activity.getSharedPreferences("lcd", Context.MODE_PRIVATE).edit().putString("deviceToken", "push-1").commit();
        LCDSDK.resume(activity);
        // Three entries: create_session, then pause, then resume.
        WebViewRenderer.waitFor(() -> server.log.size() == 3);
        LCDSDK.reportEvent("battle", "win", 30L, "stage-2", null);
        WebViewRenderer.waitFor(() -> server.log.size() == 4);
        assertTrue(server.log.get(1).matches("GET /session action pause duration \\d+ .* deviceToken null -> 200"));
        assertTrue(server.log.get(2).matches("GET /session action resume duration \\d+ .* deviceToken push-1 -> 200"));
        // The null label is absent and category is the enum name GAME.
        assertEquals("POST /analytics event {\"category\":\"GAME\",\"section\":\"battle\",\"action\":\"win\",\"gold\":30,\"value\":\"stage-2\"} -> 200", server.log.get(3));
        // The notification is delivered once, not again on resume.
        assertEquals(1, events.stream().filter(e -> e.startsWith("onRemote")).count());
    }

    @Test
    public void tokenNearExpiryGetsNewSession() throws Exception {
        // the server's clock is an hour ahead
        start(null, handler(LCDSDK.EventHandler.class), 20, 3600000);
        resumeWithNewSession();
        final String token = LCDSDK.getAccessToken();
        resumeWithNewSession();
        // Entry 1 is a second create_session: the first token was treated as near expiry, so a new
        // one replaced it.
        assertTrue(server.log.get(1).startsWith("GET /webview/create_session"));
        assertNotEquals(token, LCDSDK.getAccessToken());
    }

    @Test
    public void rejectedTokenIsDroppedAndReported() throws Exception {
        start(null);
        resumeWithNewSession();
        // A token the server refuses; the resume's 401 is reported as onSessionError 401 and the
        // token is cleared.
        Credentials.setAccessToken("stale");
        LCDSDK.resume(activity);
        WebViewRenderer.waitFor(() -> events.contains("onSessionError 401"));
        assertTrue(events.contains("onSessionError 401"));
        assertNull(LCDSDK.getAccessToken());
    }
}
