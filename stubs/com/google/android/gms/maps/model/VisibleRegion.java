// Stand-in for the Google Maps Android API: VisibleRegion.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	/**
	 * The real VisibleRegion also carries four corner points.
	 */
	public final LatLngBounds latLngBounds;

	public VisibleRegion(final LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
