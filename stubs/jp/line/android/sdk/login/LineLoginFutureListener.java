// Stands in for the LINE SDK's LineLoginFutureListener: told once when a login ends.
package jp.line.android.sdk.login;

public interface LineLoginFutureListener {
	void loginComplete(LineLoginFuture future);
}
