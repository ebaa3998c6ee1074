package com.obtarel.west.lcd.sdk;

import android.app.Activity;

import java.util.TimerTask;

final class SessionTimerTask extends TimerTask {

    final Activity activity;

    SessionTimerTask(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Runs on the Timer's background thread, not the UI thread.
        LCDSDK.touchSession(activity, "update");
    }
}
