// Stand-in for the Google Maps Android API: LatLngBounds.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * There is no check that northeast is north of southwest; the real constructor throws.
	 */
	public LatLngBounds(final LatLng southwest, final LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	public LatLng getCenter() {
		double east = northeast.longitude < southwest.longitude ? northeast.longitude + 360 : northeast.longitude;
		return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + east) / 2);
	}

	public boolean contains(final LatLng point) {
		boolean inLng = southwest.longitude <= northeast.longitude
				? southwest.longitude <= point.longitude && point.longitude <= northeast.longitude
				: southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
		return inLng && southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
	}

	public static final class Builder {
		private double fSouth = Double.POSITIVE_INFINITY;
		private double fNorth = Double.NEGATIVE_INFINITY;
		private double fWest = Double.POSITIVE_INFINITY;
		private double fEast = Double.NEGATIVE_INFINITY;

		public Builder include(final LatLng point) {
			fSouth = Math.min(fSouth, point.latitude);
			fNorth = Math.max(fNorth, point.latitude);
			// Plain min/max longitude here, never crossing 180°, unlike the real builder, which
			// picks the narrower span.
			fWest = Math.min(fWest, point.longitude);
			fEast = Math.max(fEast, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (fSouth > fNorth) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(fSouth, fWest), new LatLng(fNorth, fEast));
		}
	}
}
