// Stands in for NAVER Maroon's CRSHelper: geodesic distance on a datum's ellipsoid (Vincenty's inverse formula).
package com.naver.maroon.referencing;

import com.naver.maroon.referencing.datum.Ellipsoid;
import com.naver.maroon.referencing.datum.GeodeticDatum;

public class CRSHelper {

	/**
	 * Metres between two points given in degrees, latitude first; spherical (haversine on the mean radius)
	 * where the iteration does not converge (nearly antipodal points).
	 */
	public static double getDistanceInMeter(final GeodeticDatum datum, final double lat1, final double lon1, final double lat2, final double lon2) {
		final Ellipsoid e = datum.getEllipsoid();
		final double a = e.getSemiMajorAxis();
		final double b = e.getSemiMinorAxis();
		final double f = e.getFlattening();
		final double l = Math.toRadians(lon2 - lon1);
		final double u1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1)));
		final double u2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));
		final double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1), sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
		double lambda = l;
		for (int i = 0; i < 200; i++) {
			final double sinLambda = Math.sin(lambda), cosLambda = Math.cos(lambda);
			final double sinSigma = Math.sqrt(Math.pow(cosU2 * sinLambda, 2) + Math.pow(cosU1 * sinU2 - sinU1 * cosU2 * cosLambda, 2));
			if (sinSigma == 0) {
				return 0;
			}
			final double cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
			final double sigma = Math.atan2(sinSigma, cosSigma);
			final double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
			final double cosSqAlpha = 1 - sinAlpha * sinAlpha;
			final double cos2SigmaM = cosSqAlpha == 0 ? 0 : cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
			final double c = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
			final double previous = lambda;
			lambda = l + (1 - c) * f * sinAlpha * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
			if (Math.abs(lambda - previous) < 1e-12) {
				final double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
				final double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
				final double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
				final double deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
						- bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
				return b * bigA * (sigma - deltaSigma);
			}
		}
		final double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		final double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(l / 2), 2);
		return 2 * (2 * a + b) / 3 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
