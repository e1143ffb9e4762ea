/*
 * Callback type through which Task, Brown and the login helpers hand back asynchronous results.
 */
package com.elvivan.brown.util;

/**
 * Receives the outcome of an asynchronous call: its result, or the exception (possibly null) that ended it.
 */
public interface AsyncListener<T> {

	public void onResult(T result);

	public void onError(Exception exception);
}
