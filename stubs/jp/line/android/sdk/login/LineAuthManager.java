// Stands in for the LINE SDK's LineAuthManager: login succeeds as "line_" + stub_user (settings); the token is kept until logout.
package jp.line.android.sdk.login;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.model.AccessToken;

public class LineAuthManager {
	private final LineSdkContext fSdkContext;

	public LineAuthManager(final LineSdkContext sdkContext) {
		fSdkContext = sdkContext;
	}

	public AccessToken getAccessToken() {
		final SharedPreferences session = fSdkContext.getSession();
		final String token = session.getString("accessToken", null);
		return token == null ? null : new AccessToken(session.getString("mid", null), token);
	}

	public LineLoginFuture login(final Activity activity) {
		return new LineLoginFuture(new Callable<Void>() {
			@Override
			public Void call() {
				final String user = fSdkContext.getSetting("stub_user");
				if (user == null || user.isEmpty()) {
					throw new IllegalStateException("no stub_user setting");
				}
				fSdkContext.getSession().edit().putString("mid", "line_" + user).putString("displayName", user)
						.putString("accessToken", "line-token-" + user).commit();
				return null;
			}
		});
	}

	public void logout() {
		fSdkContext.getSession().edit().clear().commit();
	}
}
