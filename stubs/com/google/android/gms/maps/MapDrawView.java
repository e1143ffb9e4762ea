// Stand-in for the Google Maps Android API: the map's view; draws a plain ground, circles, markers and the info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

final class MapDrawView extends View {
	private static final int GROUND_COLOR = 0xffe9e5dc;
	private final GoogleMap fMap;
	private final Paint fPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float fDensity;
	private final int fTouchSlop;
	private final RectF fInfoRect = new RectF();
	private Bitmap fDefaultIcon;
	private float fDownX;
	private float fDownY;
	private float fLastX;
	private float fLastY;
	private boolean fDragging;

	MapDrawView(final Context context, final GoogleMap map) {
		super(context);
		fMap = map;
		fDensity = getResources().getDisplayMetrics().density;
		fTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		fMap.postMapLoaded();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// Only a flat ground colour is painted here; the real map draws map tiles beneath its
		// circles and markers.
		canvas.drawColor(GROUND_COLOR);
		Projection projection = fMap.getProjection();
		for (Circle c : fMap.fCircles) {
			double[] p = projection.toScreen(c.getCenter());
			float r = (float) projection.metresToPixels(c.getRadius(), c.getCenter().latitude);
			fPaint.setStyle(Paint.Style.FILL);
			fPaint.setColor(c.getFillColor());
			canvas.drawCircle((float) p[0], (float) p[1], r, fPaint);
			fPaint.setStyle(Paint.Style.STROKE);
			fPaint.setStrokeWidth(c.getStrokeWidth());
			fPaint.setColor(c.getStrokeColor());
			canvas.drawCircle((float) p[0], (float) p[1], r, fPaint);
		}
		for (Marker m : fMap.fMarkers) {
			canvas.drawBitmap(icon(m), null, iconRect(projection, m), null);
		}
		Marker infoMarker = fMap.getInfoMarker();
		View info = fMap.fInfoView;
		fInfoRect.setEmpty();
		if (infoMarker != null && info != null) {
			RectF r = iconRect(projection, infoMarker);
			fInfoRect.set(r.centerX() - info.getWidth() / 2f, r.top - info.getHeight(), r.centerX() + info.getWidth() / 2f, r.top);
			canvas.save();
			canvas.translate(fInfoRect.left, fInfoRect.top);
			info.draw(canvas);
			canvas.restore();
		}
	}

	View makeInfoWindow(final Marker marker, final GoogleMap.InfoWindowAdapter adapter) {
		View v = adapter == null ? null : adapter.getInfoWindow(marker);
		if (v == null) {
			View contents = adapter == null ? null : adapter.getInfoContents(marker);
			if (contents == null) {
				if (marker.getTitle() == null) {
					return null;
				}
				TextView text = new TextView(getContext());
				text.setTextColor(Color.DKGRAY);
				text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
				contents = text;
			}
			GradientDrawable frame = new GradientDrawable();
			frame.setColor(Color.WHITE);
			frame.setCornerRadius(6 * fDensity);
			frame.setStroke(Math.max(1, (int) fDensity), Color.LTGRAY);
			FrameLayout layout = new FrameLayout(getContext());
			layout.setBackground(frame);
			int padding = (int) (8 * fDensity);
			layout.setPadding(padding, padding, padding, padding);
			layout.addView(contents, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			v = layout;
		}
		int spec = getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		v.measure(spec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		return v;
	}

	/**
	 * Only a one-finger drag to pan and a tap are handled here, whereas the real map also zooms on
	 * pinch or double tap and rotates with two fingers.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				fDownX = fLastX = x;
				fDownY = fLastY = y;
				fDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				fDragging |= Math.hypot(x - fDownX, y - fDownY) > fTouchSlop;
				if (fDragging) {
					fMap.panBy(fLastX - x, fLastY - y);
					fLastX = x;
					fLastY = y;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!fDragging) {
					fMap.onTap(x, y, markerAt(x, y), fInfoRect.contains(x, y));
				}
				break;
			default:
				break;
		}
		return true;
	}

	private Marker markerAt(final float x, final float y) {
		Projection projection = fMap.getProjection();
		for (int i = fMap.fMarkers.size() - 1; i >= 0; i--) {
			Marker m = fMap.fMarkers.get(i);
			if (iconRect(projection, m).contains(x, y)) {
				return m;
			}
		}
		return null;
	}

	private RectF iconRect(final Projection projection, final Marker marker) {
		Bitmap icon = icon(marker);
		double[] p = projection.toScreen(marker.getPosition());
		float left = (float) (p[0] - marker.getAnchorU() * icon.getWidth());
		float top = (float) (p[1] - marker.getAnchorV() * icon.getHeight());
		return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
	}

	private Bitmap icon(final Marker marker) {
		if (marker.getIcon() != null) {
			return marker.getIcon().getBitmap(getResources());
		}
		if (fDefaultIcon == null) {
			int w = (int) (22 * fDensity);
			int h = (int) (34 * fDensity);
			fDefaultIcon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(fDefaultIcon);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xffe5443a);
			Path pin = new Path();
			pin.moveTo(w * 0.1f, w * 0.7f);
			pin.lineTo(w * 0.9f, w * 0.7f);
			pin.lineTo(w / 2f, h);
			pin.close();
			canvas.drawPath(pin, paint);
			canvas.drawCircle(w / 2f, w / 2f, w / 2f, paint);
			paint.setColor(0xff9e1f17);
			canvas.drawCircle(w / 2f, w / 2f, w / 6f, paint);
		}
		return fDefaultIcon;
	}
}
