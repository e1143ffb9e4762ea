// Stands in for the LINE SDK's AccessToken: the logged-in user's mid and token.
package jp.line.android.sdk.model;

public class AccessToken {
	public final String mid;
	public final String accessToken;

	public AccessToken(final String mid, final String accessToken) {
		this.mid = mid;
		this.accessToken = accessToken;
	}
}
