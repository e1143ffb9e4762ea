// Stand-in for the Google Maps Android API: Projection (Web Mercator, 256 dp world at zoom 0).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	static final double WORLD_DP = 256;
	private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137;
	private static final double MAX_LATITUDE = 85.05112878;
	private final int fWidth;
	private final int fHeight;
	private final double fScale;
	private final double fCenterX;
	private final double fCenterY;
	private final double fCos;
	private final double fSin;

	/**
	 * camera.tilt is ignored here, so a tilted camera projects as if looking straight down, unlike
	 * the real map.
	 */
	Projection(final CameraPosition camera, final int width, final int height, final float density) {
		fWidth = width;
		fHeight = height;
		fScale = WORLD_DP * density * Math.pow(2, camera.zoom);
		fCenterX = x(camera.target.longitude);
		fCenterY = y(camera.target.latitude);
		fCos = Math.cos(Math.toRadians(camera.bearing));
		fSin = Math.sin(Math.toRadians(camera.bearing));
	}

	static double x(final double longitude) {
		return (longitude + 180) / 360;
	}

	static double y(final double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static LatLng latLng(final double x, final double y) {
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	public Point toScreenLocation(final LatLng location) {
		double[] p = toScreen(location);
		return new Point((int) Math.round(p[0]), (int) Math.round(p[1]));
	}

	public LatLng fromScreenLocation(final Point point) {
		return fromScreen(point.x, point.y);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(LatLngBounds.builder().include(fromScreen(0, 0)).include(fromScreen(fWidth, 0))
				.include(fromScreen(0, fHeight)).include(fromScreen(fWidth, fHeight)).build());
	}

	double[] toScreen(final LatLng location) {
		double dx = x(location.longitude) - fCenterX;
		dx -= Math.floor(dx + 0.5);
		double px = dx * fScale;
		double py = (y(location.latitude) - fCenterY) * fScale;
		return new double[] {fWidth / 2.0 + px * fCos + py * fSin, fHeight / 2.0 - px * fSin + py * fCos};
	}

	LatLng fromScreen(final double screenX, final double screenY) {
		double sx = screenX - fWidth / 2.0;
		double sy = screenY - fHeight / 2.0;
		return latLng(fCenterX + (sx * fCos - sy * fSin) / fScale, fCenterY + (sx * fSin + sy * fCos) / fScale);
	}

	double metresToPixels(final double metres, final double latitude) {
		return metres * fScale / (EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude)));
	}
}
