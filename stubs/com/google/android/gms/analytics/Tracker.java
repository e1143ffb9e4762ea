// Stands in for the Google Analytics Tracker: hits are kept in memory and logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final String fTrackingId;
	private final List<Map<String, String>> fHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private String fScreenName;

	Tracker(final String trackingId) {
		fTrackingId = trackingId;
	}

	public void setScreenName(final String screenName) {
		fScreenName = screenName;
	}

	public void send(final Map<String, String> params) {
		final Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", fTrackingId);
		if (fScreenName != null) {
			hit.put("&cd", fScreenName);
		}
		fHits.add(hit);
		Log.d("GoogleAnalytics", "hit " + hit);
	}

	public List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(fHits);
	}
}
