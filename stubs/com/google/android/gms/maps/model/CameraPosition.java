// Stand-in for the Google Maps Android API: CameraPosition.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	/**
	 * Nothing is checked here, whereas the real constructor rejects a null target or a tilt
	 * outside 0–90 and normalises bearing.
	 */
	public CameraPosition(final LatLng target, final float zoom, final float tilt, final float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof CameraPosition)) {
			return false;
		}
		CameraPosition c = (CameraPosition) o;
		return target.equals(c.target) && Float.compare(zoom, c.zoom) == 0 && Float.compare(tilt, c.tilt) == 0 && Float.compare(bearing, c.bearing) == 0;
	}

	@Override
	public int hashCode() {
		return target.hashCode() * 31 + Float.floatToIntBits(zoom) + Float.floatToIntBits(tilt) * 7 + Float.floatToIntBits(bearing) * 13;
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
	}
}
