// Stand-in for the Google Maps Android API: CircleOptions.
package com.google.android.gms.maps.model;

public final class CircleOptions {
	LatLng fCenter;
	double fRadius;
	int fStrokeColor = 0xff000000;
	float fStrokeWidth = 10;
	int fFillColor;

	public CircleOptions center(final LatLng center) {
		fCenter = center;
		return this;
	}

	public CircleOptions radius(final double radius) {
		fRadius = radius;
		return this;
	}

	public CircleOptions strokeColor(final int color) {
		fStrokeColor = color;
		return this;
	}

	public CircleOptions strokeWidth(final float width) {
		fStrokeWidth = width;
		return this;
	}

	public CircleOptions fillColor(final int color) {
		fFillColor = color;
		return this;
	}
}
