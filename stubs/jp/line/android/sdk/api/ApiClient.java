// Stands in for the LINE SDK's ApiClient: the logged-in user's profile and friends (mids "line_" + each stub_friends id).
package jp.line.android.sdk.api;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.User;
import jp.line.android.sdk.model.Users;

public class ApiClient {
	private final LineSdkContext fSdkContext;

	public ApiClient(final LineSdkContext sdkContext) {
		fSdkContext = sdkContext;
	}

	public ApiRequestFuture<Profile> getMyProfile(final ApiRequestFutureListener<Profile> listener) {
		return new ApiRequestFuture<Profile>(new Callable<Profile>() {
			@Override
			public Profile call() {
				final SharedPreferences session = loggedInSession();
				// Read from the stored session here, not fetched from the LINE server as the real
				// client does.
				return new Profile(session.getString("mid", null), session.getString("displayName", null), null);
			}
		}, listener);
	}

	/**
	 * Friends from index start, at most display of them.
	 */
	public ApiRequestFuture<Users> getFriends(final int start, final int display, final ApiRequestFutureListener<Users> listener) {
		return new ApiRequestFuture<Users>(new Callable<Users>() {
			@Override
			public Users call() {
				loggedInSession();
				final List<User> friends = new ArrayList<User>();
				final String ids = fSdkContext.getSetting("stub_friends");
				if (ids != null) {
					for (String id : ids.split(",")) {
						if (!id.trim().isEmpty()) {
							friends.add(new User("line_" + id.trim()));
						}
					}
				}
				final int from = Math.min(start, friends.size());
				return new Users(new ArrayList<User>(friends.subList(from, (int) Math.min(friends.size(), (long) from + display))));
			}
		}, listener);
	}

	private SharedPreferences loggedInSession() {
		final SharedPreferences session = fSdkContext.getSession();
		if (session.getString("accessToken", null) == null) {
			throw new IllegalStateException("not logged in");
		}
		return session;
	}
}
