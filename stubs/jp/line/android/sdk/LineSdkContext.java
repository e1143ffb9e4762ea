// Stands in for the LINE SDK's LineSdkContext: its auth manager, API client, stored session and settings.
package jp.line.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import jp.line.android.sdk.api.ApiClient;
import jp.line.android.sdk.login.LineAuthManager;

import settings.AppSettings;

public class LineSdkContext {
	private final Context fContext;
	private final LineAuthManager fAuthManager;
	private final ApiClient fApiClient;

	LineSdkContext(final Context context) {
		fContext = context;
		fAuthManager = new LineAuthManager(this);
		fApiClient = new ApiClient(this);
	}

	public LineAuthManager getAuthManager() {
		return fAuthManager;
	}

	public ApiClient getApiClient() {
		return fApiClient;
	}

	public SharedPreferences getSession() {
		return fContext.getSharedPreferences("jp.line.android.sdk.session", Context.MODE_PRIVATE);
	}

	/**
	 * A setting from the app's assets/brown.properties; a JVM system property of the same name overrides it.
	 */
	public String getSetting(final String key) {
		return AppSettings.get(fContext, key);
	}
}
