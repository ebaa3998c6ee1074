/*
 * Event handler that also receives the SDK capabilities as a JSON object.
 */
package com.obtarel.west.lcd.sdk.internal.unity;

import com.obtarel.west.lcd.sdk.LCDSDK;

import org.json.JSONObject;

public interface UnityEnventHandler extends LCDSDK.EventHandler {

    public void onCapabilitiesUpdate(JSONObject capabilities);
}
