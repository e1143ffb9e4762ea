// Stands in for the Facebook SDK's LoginManager: sign-in succeeds as "fb_" + stub_user (settings), reported later on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The SDK's logIn needs an activity and a callback registered on a CallbackManager; this one
	 * shows no login screen.
	 */
	public void logIn(final FacebookCallback<AccessToken> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final String user = FacebookSdk.getSetting("stub_user");
				if (user == null || user.isEmpty()) {
					callback.onError(new FacebookException("no stub_user setting"));
					return;
				}
				FacebookSdk.getSession().edit().putString("user_id", "fb_" + user).putString("token", "fb-token-" + user)
						.putString("name", user).commit();
				callback.onSuccess(AccessToken.getCurrentAccessToken());
			}
		});
	}

	public void logOut() {
		FacebookSdk.getSession().edit().clear().commit();
	}
}
