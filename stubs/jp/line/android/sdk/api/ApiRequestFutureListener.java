// Stands in for the LINE SDK's ApiRequestFutureListener: told on the main thread when a request ends.
package jp.line.android.sdk.api;

public interface ApiRequestFutureListener<T> {
	void requestComplete(ApiRequestFuture<T> future);
}
