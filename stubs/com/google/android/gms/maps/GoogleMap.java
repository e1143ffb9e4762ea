// Stand-in for the Google Maps Android API: GoogleMap (markers, circles, camera and callbacks; no tiles).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;
	private static final long ANIMATION_MS = 250;
	final List<Marker> fMarkers = new ArrayList<Marker>();
	final List<Circle> fCircles = new ArrayList<Circle>();
	View fInfoView;
	private final Handler fHandler = new Handler(Looper.getMainLooper());
	private final UiSettings fUiSettings = new UiSettings();
	private CameraPosition fCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private MapDrawView fView;
	private Marker fInfoMarker;
	private boolean fDispatching;
	private OnMapLoadedCallback fMapLoadedCallback;
	private OnCameraChangeListener fCameraChangeListener;
	private OnMarkerClickListener fMarkerClickListener;
	private OnInfoWindowClickListener fInfoWindowClickListener;
	private OnMapClickListener fMapClickListener;
	private InfoWindowAdapter fInfoWindowAdapter;

	GoogleMap() {
	}

	View createView(final Context context) {
		fView = new MapDrawView(context, this);
		return fView;
	}

	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		fMapLoadedCallback = callback;
		postMapLoaded();
	}

	void postMapLoaded() {
		final OnMapLoadedCallback callback = fMapLoadedCallback;
		// The callback fires as soon as the view has a width and height, then is dropped; Google
		// Maps instead waits until the map's tiles have been rendered.
		if (callback != null && fView != null && fView.getWidth() > 0 && fView.getHeight() > 0) {
			fMapLoadedCallback = null;
			fHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onMapLoaded();
				}
			});
		}
	}

	public CameraPosition getCameraPosition() {
		return fCamera;
	}

	public void moveCamera(final CameraUpdate update) {
		setCamera(update, false, null);
	}

	public void animateCamera(final CameraUpdate update) {
		setCamera(update, true, null);
	}

	public void animateCamera(final CameraUpdate update, final CancelableCallback callback) {
		setCamera(update, true, callback);
	}

	// Applies at once. Changes are reported on the main thread; an animation reports its end even when nothing
	// moved (an unchanged one asked for inside onCameraChange is reported one animation later, so no busy loop).
	private void setCamera(final CameraUpdate update, final boolean animate, final CancelableCallback callback) {
		final CameraPosition p = update.apply(fCamera, width(), height(), density());
		// Zoom is clamped to fixed bounds of 2 to 21; in Google Maps the limits depend on the map
		// type and the place shown.
		float zoom = p.zoom >= MIN_ZOOM ? Math.min(p.zoom, MAX_ZOOM) : MIN_ZOOM;
		final CameraPosition camera = new CameraPosition(p.target, zoom, p.tilt, p.bearing);
		boolean changed = !camera.equals(fCamera);
		fCamera = camera;
		redraw();
		// onFinish is posted right away and onCancel is never called; in Google Maps onFinish
		// comes when the animation ends, and a camera move that interrupts it calls onCancel
		// instead.
		if (callback != null) {
			fHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			});
		}
		if (changed || animate) {
			Runnable report = new Runnable() {
				@Override
				public void run() {
					if (fCameraChangeListener != null) {
						fDispatching = true;
						try {
							fCameraChangeListener.onCameraChange(camera);
						} finally {
							fDispatching = false;
						}
					}
				}
			};
			fHandler.postDelayed(report, changed || !fDispatching ? 0 : ANIMATION_MS);
		}
	}

	void panBy(final float dx, final float dy) {
		moveCamera(CameraUpdateFactory.newLatLng(getProjection().fromScreen(width() / 2.0 + dx, height() / 2.0 + dy)));
	}

	void onTap(final float x, final float y, final Marker marker, final boolean onInfoWindow) {
		if (onInfoWindow) {
			if (fInfoWindowClickListener != null) {
				fInfoWindowClickListener.onInfoWindowClick(fInfoMarker);
			}
		} else if (marker != null) {
			if (fMarkerClickListener == null || !fMarkerClickListener.onMarkerClick(marker)) {
				marker.showInfoWindow();
				animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
			}
		} else {
			setInfoMarker(null);
			if (fMapClickListener != null) {
				fMapClickListener.onMapClick(getProjection().fromScreen(x, y));
			}
		}
	}

	public Marker addMarker(final MarkerOptions options) {
		Marker marker = new Marker(this, options);
		fMarkers.add(marker);
		redraw();
		return marker;
	}

	public Circle addCircle(final CircleOptions options) {
		Circle circle = new Circle(this, options);
		fCircles.add(circle);
		redraw();
		return circle;
	}

	public Projection getProjection() {
		return new Projection(fCamera, width(), height(), density());
	}

	public UiSettings getUiSettings() {
		return fUiSettings;
	}

	public void setOnCameraChangeListener(final OnCameraChangeListener listener) {
		fCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
		fMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
		fInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(final OnMapClickListener listener) {
		fMapClickListener = listener;
	}

	public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
		fInfoWindowAdapter = adapter;
	}

	// Used by Marker and Circle in the model package.
	public void redraw() {
		if (fView != null) {
			fView.postInvalidate();
		}
	}

	public Marker getInfoMarker() {
		return fInfoMarker;
	}

	public void setInfoMarker(final Marker marker) {
		fInfoMarker = marker;
		fInfoView = marker == null || fView == null ? null : fView.makeInfoWindow(marker, fInfoWindowAdapter);
		redraw();
	}

	public void removeMarker(final Marker marker) {
		fMarkers.remove(marker);
		if (fInfoMarker == marker) {
			setInfoMarker(null);
		}
		redraw();
	}

	private int width() {
		return fView == null ? 0 : fView.getWidth();
	}

	private int height() {
		return fView == null ? 0 : fView.getHeight();
	}

	private float density() {
		return fView == null ? 1 : fView.getResources().getDisplayMetrics().density;
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}
}
