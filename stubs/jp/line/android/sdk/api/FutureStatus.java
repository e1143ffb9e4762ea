// Stands in for the LINE SDK's FutureStatus: the state of an API request.
package jp.line.android.sdk.api;

public enum FutureStatus {
	PROCESSING, SUCCESS, FAILED
}
