/*
 * Sets up the SDK the way a game does, inside a Robolectric test. It builds a fresh activity,
 * calls LCDSDK.init with a handler, starts an in-process LcdServer and points the serverUrl
 * capability at it. The events list, server and activity are shared with subclasses. Tests call
 * start before resumeWithNewSession. The server is stopped after each test, and again on every new
 * start.
 */
package com.obtarel.west.lcd.sdk;

import android.app.Activity;
import android.content.Intent;

import com.obtarel.west.lcd.sdk.internal.config.Capabilities;
import com.obtarel.west.lcd.sdk.internal.config.Credentials;
import com.obtarel.west.lcd.stubs.LcdServer;
import com.obtarel.west.lcd.stubs.WebViewRenderer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the SDK as a game does, against an in-process LcdServer. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Holds one entry per handler call, in call order, written as "method firstArg [secondArg]".
     * start does not clear it.
     */
    protected final List<String> events = new ArrayList<String>();
    protected LcdServer server;
    protected Activity activity;

    /** A game's handler that records and prints each call. */
    protected LCDSDK.EventHandler handler(Class<?> type) {
        // The proxy implements only the given interface and returns null from every method. An
        // LCDError first argument is logged by its code, so an error with code 401 and no second
        // argument records "name 401".
        return (LCDSDK.EventHandler) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            final Object first = args[0] instanceof LCDError ? ((LCDError) args[0]).getErrorCode() : args[0];
            events.add(method.getName() + " " + first + (args.length > 1 ? " " + args[1] : ""));
            System.out.println("handler: " + events.get(events.size() - 1));
            return null;
        });
    }

    protected void start(Intent intent) throws Exception {
        start(intent, handler(LCDSDK.EventHandler.class), 3600, 0);
    }

    /** Starts the SDK on a new activity, then points it at a new server. */
    protected void start(Intent intent, LCDSDK.EventHandler handler, long tokenSeconds, long serverClockAheadMs) throws Exception {
        // Clears the previous server, SDK instance and access token, so a second start in the same
        // test begins from nothing.
        stopServer();
        LCDSDK.instance = null;
        Credentials.setAccessToken(null);
        activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        LCDSDK.init(activity, handler);
        // Port 0 lets the system choose a free port, and port() then reports it for serverUrl.
        server = new LcdServer(0, tokenSeconds, serverClockAheadMs);
        setCapability("serverUrl", "http://localhost:" + server.port());
    }

    /** Resumes the game; the web view's page makes the session. */
    protected void resumeWithNewSession() throws Exception {
        LCDSDK.resume(activity);
        WebViewRenderer.render(activity);
    }

    /**
     * Writes into the static settings JSONObject of Capabilities by reflection. put replaces any
     * earlier value stored under the same name.
     */
    protected static void setCapability(String name, Object value) throws Exception {
        Field field = Capabilities.class.getDeclaredField("settings");
        field.setAccessible(true);
        ((JSONObject) field.get(null)).put(name, value);
    }

    /**
     * Runs after every test. start also calls it so that a restarted server does not keep the old
     * one running.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
