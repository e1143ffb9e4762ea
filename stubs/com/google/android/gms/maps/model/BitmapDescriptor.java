// Stand-in for the Google Maps Android API: BitmapDescriptor (a bitmap or a drawable resource).
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
	private Bitmap fBitmap;
	private final int fResourceId;

	BitmapDescriptor(final Bitmap bitmap, final int resourceId) {
		fBitmap = bitmap;
		fResourceId = resourceId;
	}

	/**
	 * The real BitmapDescriptor is opaque and has no public getBitmap.
	 */
	public Bitmap getBitmap(final Resources resources) {
		if (fBitmap == null) {
			Drawable d = resources.getDrawable(fResourceId, null);
			if (d instanceof BitmapDrawable) {
				fBitmap = ((BitmapDrawable) d).getBitmap();
			} else {
				fBitmap = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
				d.setBounds(0, 0, fBitmap.getWidth(), fBitmap.getHeight());
				d.draw(new Canvas(fBitmap));
			}
		}
		return fBitmap;
	}
}
