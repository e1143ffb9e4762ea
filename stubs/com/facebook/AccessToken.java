// Stands in for the Facebook SDK's AccessToken: the signed-in account's id and token, kept until logout.
package com.facebook;

import android.content.SharedPreferences;

public class AccessToken {
	private final String fToken;
	private final String fUserId;

	AccessToken(final String token, final String userId) {
		fToken = token;
		fUserId = userId;
	}

	public static AccessToken getCurrentAccessToken() {
		final SharedPreferences session = FacebookSdk.getSession();
		final String token = session.getString("token", null);
		return token == null ? null : new AccessToken(token, session.getString("user_id", null));
	}

	public String getToken() {
		return fToken;
	}

	public String getUserId() {
		return fUserId;
	}
}
