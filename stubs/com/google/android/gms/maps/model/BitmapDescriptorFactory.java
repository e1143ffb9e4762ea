// Stand-in for the Google Maps Android API: BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(final int resourceId) {
		return new BitmapDescriptor(null, resourceId);
	}

	public static BitmapDescriptor fromBitmap(final Bitmap image) {
		return new BitmapDescriptor(image, 0);
	}
}
