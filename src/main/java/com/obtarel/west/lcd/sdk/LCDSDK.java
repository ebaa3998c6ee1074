/*
 * Entry point of the SDK: a single static instance tracks one play session's timing and talks to
 * the server through SDKWebViewManager and ApiClient. init posts InitTask, which builds the
 * instance and initializes Capabilities, Credentials, SDKWebViewManager and AmazonIAB in that
 * order. Host activities then call resume and pause, and a 180-second daemon Timer calls
 * touchSession between them. touchSession either creates a session or reports the accumulated
 * foreground time, depending on whether an access token exists and how close it is to expiry.
 * SessionCallback stores the returned credentials and recomputes the clock offset used for that
 * expiry check.
 */
package com.obtarel.west.lcd.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.obtarel.west.lcd.sdk.internal.analytics.Analytics;
import com.obtarel.west.lcd.sdk.internal.config.Capabilities;
import com.obtarel.west.lcd.sdk.internal.config.Credentials;
import com.obtarel.west.lcd.sdk.internal.data.ErrorInfo;
import com.obtarel.west.lcd.sdk.internal.data.UserStore;
import com.obtarel.west.lcd.sdk.internal.iab.AmazonIAB;
import com.obtarel.west.lcd.sdk.internal.log.Logger;
import com.obtarel.west.lcd.sdk.internal.notification.NotificationHandler;
import com.obtarel.west.lcd.sdk.internal.web.ApiClient;
import com.obtarel.west.lcd.sdk.internal.web.SDKWebViewManager;
import com.obtarel.west.lcd.sdk.user.User;

import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LCDSDK {

	public static enum SDKWebViewProcess {
		STARTED, APPEARED, FINISHED,
	}

	public static interface EventHandler {
		public void onRemoteMessage(String message, String messageId);

		public void onSDKWebViewProcess(SDKWebViewProcess process);

		public void onSessionError(LCDError error);

		public void onSessionUpdate(String message, User user);
	}

	/**
	 * Set only by InitTask on the UI thread. touchSession reads its fields directly, so it
	 * expects init to have completed.
	 */
	static LCDSDK instance;
	static String tag = LCDSDK.class.getSimpleName();

	/**
	 * Local clock minus server time in ms, refreshed after every successful session reply.
	 * Example: local 1,000,500 and server 1,000,000 give 500. With expiresAt 2,000,000, the token
	 * is renewed once local time passes 1,970,500.
	 */
	private long clockOffset = 0l;
	/**
	 * Wall-clock ms at the last session create or report, and the start point for the next
	 * duration delta; 0 means no session has started yet.
	 */
	private long lastTimestamp = 0l;
	/**
	 * Foreground ms summed since the last createSession, sent as "duration" with every session
	 * action.
	 */
	private long accumulatedDuration = 0l;
	private boolean paused = false;
	/**
	 * Set by resume after a pause so the next report adds nothing for the paused gap, then cleared
	 * by reportSessionAction.
	 */
	private boolean skipNextDuration = false;
	/**
	 * Ensures the launch intent's extras are scanned for a notification only once per instance.
	 */
	private boolean notificationChecked = false;

	/**
	 * Non-null only while the periodic update is scheduled; pause cancels and nulls it so the next
	 * resume schedules a fresh one.
	 */
	private Timer sessionTimer;

	LCDSDK(final Activity activity, final EventHandler eventHandler) {

		try {
			// if eventHandler is null, should crash immediately.
			if (eventHandler == null || activity == null || activity.isFinishing()) {
				// InvalidParameterException extends IllegalArgumentException, so this throw is
				// caught by the IllegalArgumentException handler below and leaves the constructor
				// as an IllegalStateException.
				throw new InvalidParameterException();
			}
			Logger.info(tag, "LCDSDK.onCreate() is called");
			Capabilities.init(activity.getApplicationContext());
			Logger.info(tag, "Finished Capabilities.init()");

			Credentials.init(activity.getApplicationContext());
			Logger.info(tag, "Finished Credentials.init()");
			
			SDKWebViewManager.init(eventHandler);
			Logger.info(tag, "Finished SDKWebViewManager.init()");

			AmazonIAB.init(activity);
			Logger.info(tag, "Finished AmazonIAB.init()");

		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalStateException("lcd.json is invalid JSON file.");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new IllegalStateException("Application is not managed in package manager.");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new IllegalStateException("SHA-1 algorithm is not supported.");
		}

		// android OS version error
		catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to reflect the methods in old android version.");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to reflect the methods in old android version.");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to reflect the methods in old android version.");
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to reflect the methods in old android version.");
		}

	}

	/**
	 * Restarts duration counting from now and opens a session through the web view; the reply
	 * lands in SessionCallback.
	 */
	private void createSession(final Activity activity) {
		accumulatedDuration = 0l;
		lastTimestamp = Calendar.getInstance().getTimeInMillis();
		SDKWebViewManager.getInstance().start(activity, SDKWebViewManager.Action.CREATE_SESSION, null, new SessionCallback());
	}

	private void reportSessionAction(final Activity activity, final String eventType) {
		final long now = Calendar.getInstance().getTimeInMillis();

		// Adds the time since lastTimestamp unless a resume just flagged a skip. Example:
		// lastTimestamp 10,000 and now 70,000 add 60,000 ms, but after a pause the 60,000 ms gap
		// is dropped.
		if (skipNextDuration == false) {
			accumulatedDuration += (now - lastTimestamp);
		} else {
			skipNextDuration = false;
		}

		lastTimestamp = now;

		try {
			final JSONObject payload = new JSONObject();
			// The duration is sent as a decimal string, not as a JSON number.
			payload.put("duration", String.valueOf(accumulatedDuration));
			payload.put("action", eventType);

			final HashMap<String, String> headers = new HashMap<String, String>();

			// The device token header is attached only when a non-empty token is known.
			if (Capabilities.getDeviceToken() != null && Capabilities.getDeviceToken().isEmpty() == false) {
				headers.put("X-LCD-DeviceToken", Capabilities.getDeviceToken());
			}

			ApiClient.request(activity, headers, ApiClient.HttpMethod.GET, "/session", payload, new SessionCallback());

		} catch (JSONException e) {
			Logger.error(tag, e.getMessage());
		}
	}

	public static void init(final Activity activity, final EventHandler eventHandler) {
		if (instance == null) {
			// Construction is deferred to the UI thread; while instance is still null, every call
			// posts a new InitTask.
			activity.runOnUiThread(new InitTask(activity, eventHandler));
		}
	}

	public static synchronized void resume(final Activity activity) {
		Logger.info(tag, "Calling resume()");


        // The web view manager is resumed even before the SDK instance exists.
        if (SDKWebViewManager.getInstance() != null) {
            SDKWebViewManager.getInstance().onResume();
        }

		if (instance == null) {
			return;
		}

		// A resume that follows a pause skips the paused gap in the next duration; a resume
		// without a pause counts the time normally.
		if (instance.paused) {
			instance.skipNextDuration = true;
		} else {
			instance.skipNextDuration = false;
		}
		instance.paused = false;

		if (activity == null || activity.isFinishing()) {
			throw new InvalidParameterException();
		}

		// Later web view work targets the activity that most recently resumed.
		SDKWebViewManager.getInstance().setActivity(activity);

		if (instance != null) {

			touchSession(activity, "resume");

			// Schedules the first update after 180,000 ms and repeats every 180,000 ms, on a
			// daemon thread that does not keep the process alive.
			if (instance.sessionTimer == null) {
				final TimerTask sessionTimerTask = new SessionTimerTask(activity);
				instance.sessionTimer = new Timer(true);
				instance.sessionTimer.schedule(sessionTimerTask, 180000l, 180000l);
			}
		}

		if (instance.notificationChecked == false) {
			final Bundle extras = activity.getIntent().getExtras();

            if (extras != null) {

                // Only extras whose "LCDEvent" value is "Notification" are passed to
                // NotificationHandler.
                if (extras.containsKey("LCDEvent") && extras.getString("LCDEvent").equals("Notification")) {
                    NotificationHandler.handleNotification(extras);
                }
            }

			instance.notificationChecked = true;
		}
	}

	/**
	 * Shared by resume ("resume") and the timer ("update"); synchronized with resume and pause so
	 * duration state changes one caller at a time.
	 */
	static synchronized void touchSession(final Activity activity, final String eventType) {

        // While the web view flow is not FINISHED, the call is dropped entirely.
        if (SDKWebViewManager.getInstance().getProcess() != SDKWebViewProcess.FINISHED) {
            return;
        }

        if (Credentials.getAccessToken() == null) {
            instance.createSession(activity);
        } else if (Calendar.getInstance().getTimeInMillis() > Credentials.getExpiresAt() + instance.clockOffset - 30000l) {
            // The token is treated as expired 30 seconds early, with the server expiry shifted by
            // clockOffset into local time, so a fresh session is created.
            Credentials.setAccessToken(null);
            instance.createSession(activity);
        } else {
            // With a valid token, only the elapsed-time report is sent.
            instance.reportSessionAction(activity, eventType);
        }
	}

	/**
	 * A pause ends the timer and reports "pause" only when the web view flow is finished, a
	 * session has started, the timer is running and a token is held; otherwise it only marks the
	 * instance paused.
	 */
	public static synchronized void pause(final Activity activity) {
		Logger.info(tag, "Calling pause()");
		if (instance == null) {
			return;
		}
		instance.paused = true;

		if (SDKWebViewManager.getInstance().getProcess() == SDKWebViewProcess.FINISHED) {
			if (instance != null) {
				if (instance.lastTimestamp != 0l && instance.sessionTimer != null) {
					if (Credentials.getAccessToken() != null) {
						instance.sessionTimer.cancel();
						instance.sessionTimer = null;
						instance.reportSessionAction(activity, "pause");
					}
				}
			}
		}
	}

	/**
	 * Returns null until the instance exists, even if Credentials holds a token.
	 */
	public static String getAccessToken() {
		if (instance != null) {
			return Credentials.getAccessToken();
		} else {
			return null;
		}
	}

	public static User getCurrentUser() {
		if (instance != null) {
			return UserStore.getCurrentUser();
		} else {
			return null;
		}
	}

	public static String getSDKVersion() {
		return Capabilities.getSdkVersion();
	}

	public static boolean isSandbox() {
		return Capabilities.isSandbox();
	}

	/**
	 * Sends a GAME-category analytics event; a JSON build error is logged at debug level and not
	 * rethrown.
	 */
	public static void reportEvent(String section, String action, Long gold, String value, String opt_label) {
		try {
			Analytics.reportEvent(Analytics.Category.GAME, section, action, gold, value, opt_label);
		} catch (JSONException e) {
			Logger.debug(LCDSDK.tag, "Analytics data error", e);
		}
	}

    /**
     * Inner class, so a reply updates clockOffset on the enclosing instance that issued the
     * request.
     */
    private final class SessionCallback implements SDKWebViewManager.ResponseCallback {

        @Override
        public final void onSuccess(final JSONObject payload) {
            // A null payload skips the credential update, but the clock offset below is still
            // recomputed from whatever server time Credentials holds.
            if (payload != null) {
                try {
                    Credentials.update(payload);
                } catch (JSONException e) {
                    SDKWebViewManager.getInstance().getEventHandler().onSessionError(new ErrorInfo(LCDError.ErrorType.LCD_ERROR, 500, e.getMessage()));
                    e.printStackTrace();
                }
            }

            clockOffset = Calendar.getInstance().getTimeInMillis() - Credentials.getServerTime();
        }

        @Override
        public final void onFailure(final LCDError error) {
            // A 401 clears the token, so the next touchSession creates a new session instead of
            // reporting.
            if(error.getErrorCode() == 401) {
                Credentials.setAccessToken(null);
            }
            SDKWebViewManager.getInstance().getEventHandler().onSessionError(error);
        }

    }
}
