/*
 * Draws its image clipped to a vertical strip fRadius pixels wide, starting at the horizontal
 * center. setRadius redraws only when the width actually changes.
 */
package com.elvivan.brown.place.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class HalfDottedView extends ImageView {
	Paint paint = new Paint();

	private float fRadius = 0;

	public HalfDottedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A software layer makes clipPath take effect on devices whose hardware-accelerated canvas
		// does not support it.
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	public void onDraw(Canvas canvas) {
		Path path = new Path();
		path.addRect(getWidth() / 2, 0, getWidth() / 2
				+ fRadius, getHeight(), Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
	
	public void setRadius(float radiusPx) {
		if(fRadius != radiusPx) {
			fRadius = radiusPx;
			invalidate();
		}
	}
}
