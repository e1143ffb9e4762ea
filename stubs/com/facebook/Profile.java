// Stands in for the Facebook SDK's Profile: the signed-in account's id and name.
package com.facebook;

import android.content.SharedPreferences;

public class Profile {
	private final String fId;
	private final String fName;

	Profile(final String id, final String name) {
		fId = id;
		fName = name;
	}

	public static Profile getCurrentProfile() {
		final SharedPreferences session = FacebookSdk.getSession();
		final String id = session.getString("user_id", null);
		return id == null ? null : new Profile(id, session.getString("name", null));
	}

	public String getId() {
		return fId;
	}

	public String getName() {
		return fName;
	}
}
