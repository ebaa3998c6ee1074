/*
 * Holds the app-wide settings read once from the lcd.json asset, plus facts about the installed
 * package: its version name, its installer and a stored push token. init must run first; every
 * getter except getSdkVersion and getAppVersion dereferences the saved context or settings, and
 * getAppVersion is null until then.
 */
package com.obtarel.west.lcd.sdk.internal.config;

import android.content.Context;
import android.content.pm.PackageManager;

import com.obtarel.west.lcd.sdk.user.StoreAccount;

import java.io.IOException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public final class Capabilities {

    private static final String SDK_VERSION = "1.0.0";

    private static Context context;
    private static JSONObject settings;
    private static String appVersion;

    public static void init(Context context) throws JSONException, PackageManager.NameNotFoundException {
        Capabilities.context = context;
        try {
            // The \A delimiter makes next() return the whole file as one token, which is parsed as
            // a single JSON object.
            settings = new JSONObject(new Scanner(context.getAssets().open("lcd.json"), "UTF-8").useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new IllegalStateException("lcd.json is missing from the assets.", e);
        }
        appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static String getServerUrl() {
        // optString and optBoolean give an empty string or false for missing keys, so an absent
        // flag reads as off.
        return settings.optString("serverUrl");
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static boolean isSandbox() {
        return settings.optBoolean("sandbox");
    }

    public static boolean isStaging() {
        return settings.optBoolean("staging");
    }

    public static boolean isDebugLog() {
        return settings.optBoolean("debugLog");
    }

    public static boolean isFullScreen() {
        return settings.optBoolean("fullScreen");
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /** The store that installed the app, or null for any other installer. */
    public static StoreAccount.StoreType getStoreType() {
        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // Comparing from the constant side keeps a null installer name from throwing.
        if ("com.android.vending".equals(installer)) {
            return StoreAccount.StoreType.GOOGLE;
        } else if ("com.amazon.venezia".equals(installer)) {
            return StoreAccount.StoreType.AMAZON;
        }
        return null;
    }

    /** The push token that the app stored, or null when there is none. */
    public static String getDeviceToken() {
        // Read from the private preferences file lcd on every call, so a token written there
        // between calls is seen on the next read.
        return context.getSharedPreferences("lcd", Context.MODE_PRIVATE).getString("deviceToken", null);
    }
}
