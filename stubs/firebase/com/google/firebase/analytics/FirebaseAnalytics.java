/*
 * Stand-in for the hosted analytics service (Firebase Analytics), which cannot be reached here.
 * It has only the members the app calls; every event and screen it is given is written to the
 * log (tag "FA") while collection is enabled, and nothing is sent anywhere.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
	private static final String TAG = "FA";
	private static FirebaseAnalytics instance;

	private final Context appContext;
	private boolean collectionEnabled = true;

	private FirebaseAnalytics(Context appContext) {
		this.appContext = appContext;
	}

	/** One instance per application, as the hosted service has. */
	public static synchronized FirebaseAnalytics getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			instance = new FirebaseAnalytics(appContext);
		}
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		if (collectionEnabled) {
			Log.i(TAG, "Logging event: " + name + ", params: " + params);
		}
	}

	public void setAnalyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
		Log.i(TAG, "Analytics collection " + (enabled ? "enabled" : "disabled"));
	}

	public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
		if (collectionEnabled) {
			Log.i(TAG, "Setting current screen to: " + screenName + ", class: "
					+ (screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName()));
		}
	}
}
