// Stands in for Google Analytics: hands out trackers that keep and log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private GoogleAnalytics() {
	}

	public static GoogleAnalytics getInstance(final Context context) {
		// A new instance on every call; the library returns one shared instance.
		return new GoogleAnalytics();
	}

	public Tracker newTracker(final String trackingId) {
		return new Tracker(trackingId);
	}
}
