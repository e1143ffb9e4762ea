// Stands in for the Facebook SDK's Profile: the signed-in account's name.
package com.facebook;

import android.content.SharedPreferences;

public class Profile {
	private final String fName;

	Profile(final String name) {
		fName = name;
	}

	public static Profile getCurrentProfile() {
		final SharedPreferences session = FacebookSdk.getSession();
		final String id = session.getString("user_id", null);
		return id == null ? null : new Profile(session.getString("name", null));
	}

	public String getName() {
		return fName;
	}
}
