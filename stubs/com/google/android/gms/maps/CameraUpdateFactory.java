// Stand-in for the Google Maps Android API: CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition, null, null, 0);
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate(null, latLng, null, 0);
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate(null, null, bounds, padding);
	}
}
