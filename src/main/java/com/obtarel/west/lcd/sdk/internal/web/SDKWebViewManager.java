/*
 * Runs the in-app web flows as a process-wide singleton created by init. start lays a full-screen
 * WebView over the activity's content and loads the server page for the action; the Client then
 * watches its navigations, and the first lcd: URL removes the view and answers the callback. Each
 * process change is stored and passed to the event handler, normally moving FINISHED, STARTED,
 * APPEARED and back to FINISHED.
 */
package com.obtarel.west.lcd.sdk.internal.web;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtarel.west.lcd.sdk.LCDError;
import com.obtarel.west.lcd.sdk.LCDSDK;
import com.obtarel.west.lcd.sdk.internal.config.Capabilities;
import com.obtarel.west.lcd.sdk.internal.config.Credentials;
import com.obtarel.west.lcd.sdk.internal.data.ErrorInfo;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the server's pages for the actions that need the player. A page ends by navigating to
 * lcd://complete?payload=JSON or lcd://error?code=N&message=M.
 */
public final class SDKWebViewManager {

    public static enum Action {
        CREATE_SESSION, PURCHASE,
    }

    public static interface ResponseCallback {
        void onSuccess(JSONObject payload);

        void onFailure(LCDError error);
    }

    private static SDKWebViewManager instance;

    private final LCDSDK.EventHandler eventHandler;
    /**
     * Starts as FINISHED, so the first start reports STARTED from an idle state.
     */
    private LCDSDK.SDKWebViewProcess process = LCDSDK.SDKWebViewProcess.FINISHED;
    private Activity activity;
    private WebView webView;

    private SDKWebViewManager(LCDSDK.EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public static void init(LCDSDK.EventHandler eventHandler)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        instance = new SDKWebViewManager(eventHandler);
        // Capabilities.init must have run, since isDebugLog reads its settings. The method is
        // static, hence the null receiver.
        if (Capabilities.isDebugLog()) {
            WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class).invoke(null, true);
        }
    }

    public static SDKWebViewManager getInstance() {
        return instance;
    }

    public LCDSDK.EventHandler getEventHandler() {
        return eventHandler;
    }

    public LCDSDK.SDKWebViewProcess getProcess() {
        return process;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Every state change goes through here so the handler sees the same sequence that getProcess
     * returns.
     */
    private void setProcess(LCDSDK.SDKWebViewProcess process) {
        this.process = process;
        eventHandler.onSDKWebViewProcess(process);
    }

    public void start(Activity activity, Action action, JSONObject payload, ResponseCallback callback) {
        // The WebView is created, attached and loaded on the UI thread, whatever thread start is
        // called from.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProcess(LCDSDK.SDKWebViewProcess.STARTED);
                final Uri.Builder url = Uri.parse(Capabilities.getServerUrl() + "/webview/" + action.name().toLowerCase(Locale.US)).buildUpon()
                        .appendQueryParameter("deviceId", Credentials.getDeviceId())
                        .appendQueryParameter("appVersion", Capabilities.getAppVersion());
                // The token is added only when a session exists, so the first session page goes
                // without one.
                if (Credentials.getAccessToken() != null) {
                    url.appendQueryParameter("accessToken", Credentials.getAccessToken());
                }
                webView = new WebView(activity);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new Client(callback));
                activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                webView.loadUrl(ApiClient.appendQuery(url, payload).build().toString());
            }
        });
    }

    private final class Client extends WebViewClient {

        private final ResponseCallback callback;

        Client(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the first finished load after start reports APPEARED; later loads find APPEARED
            // already and report nothing.
            if (process == LCDSDK.SDKWebViewProcess.STARTED) {
                setProcess(LCDSDK.SDKWebViewProcess.APPEARED);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final Uri uri = Uri.parse(url);
            if ("lcd".equals(uri.getScheme()) == false) {
                // Returning false lets the WebView load ordinary pages itself.
                return false;
            }
            ((ViewGroup) view.getParent()).removeView(view);
            // The view is removed and the state set to FINISHED before the callback runs, so a
            // callback can start another flow at once.
            webView = null;
            setProcess(LCDSDK.SDKWebViewProcess.FINISHED);
            if ("complete".equals(uri.getHost())) {
                try {
                    callback.onSuccess(new JSONObject(uri.getQueryParameter("payload")));
                } catch (JSONException e) {
                    callback.onFailure(new ErrorInfo(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()));
                }
            } else {
                // Any lcd: host other than complete is handled as an error, taking the code and
                // message query parameters.
                callback.onFailure(new ErrorInfo(LCDError.ErrorType.LCD_ERROR, Integer.parseInt(uri.getQueryParameter("code")), uri.getQueryParameter("message")));
            }
            return true;
        }
    }
}
