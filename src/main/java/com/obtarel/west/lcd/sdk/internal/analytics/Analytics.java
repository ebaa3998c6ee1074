/*
 * Sends one game event to the server's /analytics endpoint as a JSON body, fire-and-forget: no
 * headers and no callback are passed, so the reply is dropped.
 */
package com.obtarel.west.lcd.sdk.internal.analytics;

import com.obtarel.west.lcd.sdk.internal.web.ApiClient;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class Analytics {

    public static enum Category {
        GAME,
    }

    /** Posts the event to /analytics; null fields are left out. */
    public static void reportEvent(Category category, String section, String action, Long gold,
            String value, String label) throws JSONException {
        final JSONObject payload = new JSONObject();
        payload.put("category", category.name());
        payload.put("section", section);
        payload.put("action", action);
        payload.put("gold", gold);
        payload.put("value", value);
        payload.put("label", label);
        // getInstance must already return a manager; the activity itself is used only to deliver
        // callbacks, and none is passed here.
        ApiClient.request(SDKWebViewManager.getInstance().getActivity(), ApiClient.HttpMethod.POST, "/analytics", payload, null, null);
    }
}
