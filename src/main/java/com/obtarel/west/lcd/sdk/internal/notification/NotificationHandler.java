/*
 * Forwards a push notification's message and messageId extras to the SDK event handler's
 * onRemoteMessage; SDKWebViewManager must already be initialized.
 */
package com.obtarel.west.lcd.sdk.internal.notification;

import android.os.Bundle;

import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;

public final class NotificationHandler {

    public static void handleNotification(Bundle extras) {
        SDKWebViewManager.getInstance().getEventHandler().onRemoteMessage(extras.getString("message"), extras.getString("messageId"));
    }
}
