// Stands in for the Facebook SDK's entry point: keeps the context the sign-in stand-in stores its session in.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import settings.AppSettings;

public class FacebookSdk {
	private static Context sContext;

	public static void sdkInitialize(final Context context) {
		sContext = context.getApplicationContext();
	}

	static SharedPreferences getSession() {
		return sContext.getSharedPreferences("com.facebook.session", Context.MODE_PRIVATE);
	}

	/**
	 * A setting from the app's assets/brown.properties; a JVM system property of the same name overrides it.
	 */
	static String getSetting(final String key) {
		return AppSettings.get(sContext, key);
	}
}
