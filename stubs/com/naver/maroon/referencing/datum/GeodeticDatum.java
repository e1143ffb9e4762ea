// Stands in for NAVER Maroon's GeodeticDatum: a datum named by its reference ellipsoid.
package com.naver.maroon.referencing.datum;

public class GeodeticDatum {
	public static final GeodeticDatum WGS84 = new GeodeticDatum(Ellipsoid.WGS84);

	private final Ellipsoid fEllipsoid;

	public GeodeticDatum(final Ellipsoid ellipsoid) {
		fEllipsoid = ellipsoid;
	}

	public Ellipsoid getEllipsoid() {
		return fEllipsoid;
	}
}
