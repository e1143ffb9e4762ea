// Stand-in for the Google Maps Android API: UiSettings (settings are recorded only).
package com.google.android.gms.maps;

public final class UiSettings {
	boolean fTiltGesturesEnabled = true;
	boolean fCompassEnabled = true;

	public void setTiltGesturesEnabled(final boolean enabled) {
		fTiltGesturesEnabled = enabled;
	}

	public void setCompassEnabled(final boolean enabled) {
		fCompassEnabled = enabled;
	}
}
