/*
 * Formats a location and image settings into a Static Maps query string, with a marker at the
 * centre.
 */
package com.elvivan.brown.util;

import com.elvivan.brown.model.Location;

import java.util.Locale;

/**
 * Builds static map queries (Google Static Maps parameters) for /api/getStaticMapImage.
 */
public class GoogleGeoMapUtil {

	/**
	 * The query starts with '?' because Task appends it to the endpoint as it is.
	 */
	public static String createGoogleStaticMapQuery(final Location location, final int width, final int height, final int scale, final int zoom) {
		// Locale.US keeps the decimal separator a dot in every locale; six decimals with latitude
		// first give, e.g., 12.345678,-98.765432.
		final String center = String.format(Locale.US, "%.6f,%.6f", location.getLatitude(), location.getLongitude());
		return "?center=" + center + "&zoom=" + zoom + "&size=" + width + "x" + height + "&scale=" + scale + "&markers=" + center;
	}
}
