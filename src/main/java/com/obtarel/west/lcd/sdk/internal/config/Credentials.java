/*
 * Keeps the session state shared by the web and API code: a hashed device id computed at init, and
 * the access token, expiry and server time that each session payload replaces. update also
 * publishes the new user to UserStore and the event handler.
 */
package com.obtarel.west.lcd.sdk.internal.config;

import android.content.Context;
import android.provider.Settings;

import com.obtarel.west.lcd.sdk.internal.data.UserStore;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.obtarel.west.lcd.sdk.user.User;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Credentials {

    private static String deviceId;
    private static String accessToken;
    private static long expiresAt;
    private static long serverTime;

    /** The device id is the SHA-1 hex of ANDROID_ID, so the server knows the device again. */
    public static void init(Context context) throws NoSuchAlgorithmException {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // String.valueOf turns a null ANDROID_ID into the text null, so a missing id is hashed as
        // that text; the bytes use the platform's default charset.
        final byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.valueOf(androidId).getBytes());
        // SHA-1 gives 20 bytes; %040x left-pads with zeros, so a digest starting with byte 00
        // still yields 40 hex digits instead of 38.
        deviceId = String.format("%040x", new BigInteger(1, digest));
    }

    public static void update(JSONObject payload) throws JSONException {
        // The user is parsed before any field is set, so a payload without a valid user object
        // leaves the previous session in place.
        final User user = new User(payload.getJSONObject("user"));
        accessToken = payload.getString("accessToken");
        expiresAt = payload.getLong("expiresAt");
        serverTime = payload.getLong("serverTime");
        UserStore.setCurrentUser(user);
        SDKWebViewManager.getInstance().getEventHandler().onSessionUpdate(payload.toString(), user);
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String accessToken) {
        Credentials.accessToken = accessToken;
    }

    /** Server time in ms. */
    public static long getExpiresAt() {
        return expiresAt;
    }

    public static long getServerTime() {
        return serverTime;
    }
}
