// Stands in for the LINE SDK's LineSdkContextManager: holds the process-wide SDK context.
package jp.line.android.sdk;

import android.content.Context;

public class LineSdkContextManager {
	private static LineSdkContext sSdkContext;

	public static void initialize(final Context context) {
		sSdkContext = new LineSdkContext(context.getApplicationContext());
	}

	public static LineSdkContext getSdkContext() {
		return sSdkContext;
	}
}
