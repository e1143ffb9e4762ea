/*
 * Initializes app-wide services once per process: the app core, then the Facebook and LINE SDKs,
 * then language setup and a latest-version request.
 */
package com.elvivan.brown;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.elvivan.brown.util.LanHelper;

import jp.line.android.sdk.LineSdkContextManager;

public class BrownApplication extends Application{


	@Override
	public void onCreate() {
		super.onCreate();
		Brown.initialize(this);
		FacebookSdk.sdkInitialize(this);
		LineSdkContextManager.initialize(this);
		LanHelper.initLan(this);
		LanHelper.requestLatestVersion();
	}

}
