// Stands in for the LINE SDK's Profile: the logged-in user's mid, name and picture.
package jp.line.android.sdk.model;

public class Profile {
	public final String mid;
	public final String displayName;
	public final String pictureUrl;

	public Profile(final String mid, final String displayName, final String pictureUrl) {
		this.mid = mid;
		this.displayName = displayName;
		this.pictureUrl = pictureUrl;
	}
}
