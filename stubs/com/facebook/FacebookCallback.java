// Stands in for the Facebook SDK's FacebookCallback: the outcome of a sign-in.
package com.facebook;

/**
 * Has no onCancel, which the SDK's callback also declares.
 */
public interface FacebookCallback<T> {
	void onSuccess(T result);

	void onError(FacebookException error);
}
