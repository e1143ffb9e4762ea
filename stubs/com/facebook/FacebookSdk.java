// Stands in for the Facebook SDK's entry point: keeps the context the sign-in stand-in stores its session in.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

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
		final String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		final Properties properties = new Properties();
		try (InputStream in = sContext.getAssets().open("brown.properties")) {
			properties.load(in);
		} catch (IOException e) {
			return null;
		}
		return properties.getProperty(key);
	}
}
