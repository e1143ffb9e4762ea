// Stands in for the LINE SDK's ApiRequestFuture: runs a request on its own thread; await() blocks until it ends.
package jp.line.android.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class ApiRequestFuture<T> {
	private final CountDownLatch fDone = new CountDownLatch(1);
	private volatile FutureStatus fStatus = FutureStatus.PROCESSING;
	private T fResponseObject;
	private Throwable fCause;

	ApiRequestFuture(final Callable<T> request, final ApiRequestFutureListener<T> listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					fResponseObject = request.call();
					fStatus = FutureStatus.SUCCESS;
				} catch (Exception e) {
					fCause = e;
					fStatus = FutureStatus.FAILED;
				}
				fDone.countDown();
				if (listener != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							listener.requestComplete(ApiRequestFuture.this);
						}
					});
				}
			}
		}).start();
	}

	public void await() throws InterruptedException {
		fDone.await();
	}

	public FutureStatus getStatus() {
		return fStatus;
	}

	public T getResponseObject() {
		return fResponseObject;
	}

	public Throwable getCause() {
		return fCause;
	}
}
