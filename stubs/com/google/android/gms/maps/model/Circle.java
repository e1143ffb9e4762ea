// Stand-in for the Google Maps Android API: Circle (live state kept by its GoogleMap).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
	private final GoogleMap fMap;
	private final int fStrokeColor;
	private final float fStrokeWidth;
	private final int fFillColor;
	private LatLng fCenter;
	private double fRadius;

	public Circle(final GoogleMap map, final CircleOptions options) {
		fMap = map;
		fCenter = options.fCenter;
		fRadius = options.fRadius;
		fStrokeColor = options.fStrokeColor;
		fStrokeWidth = options.fStrokeWidth;
		fFillColor = options.fFillColor;
	}

	public LatLng getCenter() {
		return fCenter;
	}

	public void setCenter(final LatLng center) {
		fCenter = center;
		fMap.redraw();
	}

	public double getRadius() {
		return fRadius;
	}

	public void setRadius(final double radius) {
		fRadius = radius;
		fMap.redraw();
	}

	public int getStrokeColor() {
		return fStrokeColor;
	}

	public float getStrokeWidth() {
		return fStrokeWidth;
	}

	public int getFillColor() {
		return fFillColor;
	}
}
