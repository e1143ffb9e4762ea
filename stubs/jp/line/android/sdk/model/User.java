// Stands in for the LINE SDK's User: a friend, by mid.
package jp.line.android.sdk.model;

public class User {
	public final String mid;

	public User(final String mid) {
		this.mid = mid;
	}
}
