// Stands in for the LINE SDK's LineLoginFuture: runs the login later on the main thread, then tells its listeners.
package jp.line.android.sdk.login;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class LineLoginFuture {

	public enum ProgressOfLogin {
		SUCCESS, CANCELED, FAILED
	}

	private final Handler fHandler = new Handler(Looper.getMainLooper());
	private final List<LineLoginFutureListener> fListeners = new ArrayList<LineLoginFutureListener>();
	private ProgressOfLogin fProgress;
	private Throwable fCause;

	LineLoginFuture(final Callable<Void> login) {
		fHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					login.call();
					fProgress = ProgressOfLogin.SUCCESS;
				} catch (Exception e) {
					fCause = e;
					fProgress = ProgressOfLogin.FAILED;
				}
				for (LineLoginFutureListener listener : fListeners) {
					listener.loginComplete(LineLoginFuture.this);
				}
			}
		});
	}

	/**
	 * A listener added after the login ended is called at once (posted to the main thread).
	 */
	public void addFutureListener(final LineLoginFutureListener listener) {
		if (fProgress == null) {
			fListeners.add(listener);
		} else {
			fHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.loginComplete(LineLoginFuture.this);
				}
			});
		}
	}

	public ProgressOfLogin getProgress() {
		return fProgress;
	}

	public Throwable getCause() {
		return fCause;
	}
}
