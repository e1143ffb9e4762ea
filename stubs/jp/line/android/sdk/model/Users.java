// Stands in for the LINE SDK's Users: one page of friends.
package jp.line.android.sdk.model;

import java.util.List;

public class Users {
	public final List<User> userList;

	public Users(final List<User> userList) {
		this.userList = userList;
	}
}
