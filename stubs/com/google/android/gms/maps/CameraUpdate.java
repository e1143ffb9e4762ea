// Stand-in for the Google Maps Android API: CameraUpdate (a value the factory makes and the map applies).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final CameraPosition fPosition;
	private final LatLng fTarget;
	private final LatLngBounds fBounds;
	private final int fPadding;

	CameraUpdate(final CameraPosition position, final LatLng target, final LatLngBounds bounds, final int padding) {
		fPosition = position;
		fTarget = target;
		fBounds = bounds;
		fPadding = padding;
	}

	CameraPosition apply(final CameraPosition current, final int width, final int height, final float density) {
		if (fPosition != null) {
			return fPosition;
		}
		if (fTarget != null) {
			return new CameraPosition(fTarget, current.zoom, current.tilt, current.bearing);
		}
		if (width == 0 || height == 0) {
			throw new IllegalStateException("The map view has no size yet.");
		}
		double west = Projection.x(fBounds.southwest.longitude);
		double east = Projection.x(fBounds.northeast.longitude);
		if (east < west) {
			east += 1;
		}
		double north = Projection.y(fBounds.northeast.latitude);
		double south = Projection.y(fBounds.southwest.latitude);
		double world = Projection.WORLD_DP * density;
		double scale = Math.min((width - 2 * fPadding) / ((east - west) * world), (height - 2 * fPadding) / ((south - north) * world));
		return new CameraPosition(Projection.latLng((west + east) / 2, (north + south) / 2), (float) (Math.log(scale) / Math.log(2)), 0, 0);
	}
}
