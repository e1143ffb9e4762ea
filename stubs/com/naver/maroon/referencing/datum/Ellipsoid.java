// Stands in for NAVER Maroon's Ellipsoid: a reference ellipsoid given by its semi-major axis and inverse flattening.
package com.naver.maroon.referencing.datum;

public class Ellipsoid {
	public static final Ellipsoid WGS84 = new Ellipsoid(6378137.0, 298.257223563);

	private final double fSemiMajorAxis;
	private final double fInverseFlattening;

	public Ellipsoid(final double semiMajorAxis, final double inverseFlattening) {
		fSemiMajorAxis = semiMajorAxis;
		fInverseFlattening = inverseFlattening;
	}

	public double getSemiMajorAxis() {
		return fSemiMajorAxis;
	}

	public double getSemiMinorAxis() {
		return fSemiMajorAxis * (1 - getFlattening());
	}

	public double getFlattening() {
		return 1 / fInverseFlattening;
	}
}
