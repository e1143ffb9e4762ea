// Stand-in for the Google Maps Android API: MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng fPosition;
	String fTitle;
	float fAnchorU = 0.5f;
	float fAnchorV = 1f;
	BitmapDescriptor fIcon;

	public MarkerOptions position(final LatLng position) {
		fPosition = position;
		return this;
	}

	public MarkerOptions title(final String title) {
		fTitle = title;
		return this;
	}

	public MarkerOptions anchor(final float u, final float v) {
		fAnchorU = u;
		fAnchorV = v;
		return this;
	}

	public MarkerOptions icon(final BitmapDescriptor icon) {
		fIcon = icon;
		return this;
	}
}
