/*
 * Builds the SDK singleton when posted to the UI thread by LCDSDK.init. For a Unity event handler,
 * it also pushes a capabilities snapshot and starts the first session.
 */
package com.obtarel.west.lcd.sdk;

import android.app.Activity;

import com.obtarel.west.lcd.sdk.internal.config.Capabilities;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.unity.UnityEnventHandler;

import org.json.JSONException;
import org.json.JSONObject;

final class InitTask implements Runnable {

    final Activity activity;
    final LCDSDK.EventHandler handler;

    InitTask(final Activity activity, final LCDSDK.EventHandler eventHandler) {
        this.activity = activity;
        this.handler = eventHandler;
    }

    @Override
    public final void run() {
        LCDSDK.instance = new LCDSDK(activity, handler);

        // Only the Unity path pushes capabilities and calls resume here. With other handlers, no
        // session or timer starts until the host calls LCDSDK.resume itself.
        if (handler instanceof UnityEnventHandler) {
            try {
                final JSONObject json = new JSONObject();
                json.put("sandbox", Capabilities.isSandbox());
                json.put("staging", Capabilities.isStaging());
                json.put("debugLog", Capabilities.isDebugLog());
                json.put("fullScreen", Capabilities.isFullScreen());
                json.put("sdkVersion", Capabilities.getSdkVersion());
                ((UnityEnventHandler) handler).onCapabilitiesUpdate(json);
            } catch (JSONException e) {
                Logger.error(LCDSDK.tag, e.getMessage());
            }

            // resume runs touchSession and schedules the session timer, so this starts the first
            // session right after the instance exists.
            LCDSDK.resume(activity);
        }
    }
}
