// Stand-in for the Google Maps Android API: Marker (live state kept by its GoogleMap).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap fMap;
	private final float fAnchorU;
	private final float fAnchorV;
	private LatLng fPosition;
	private String fTitle;
	private String fSnippet;
	private BitmapDescriptor fIcon;

	public Marker(final GoogleMap map, final MarkerOptions options) {
		fMap = map;
		fPosition = options.fPosition;
		fTitle = options.fTitle;
		fAnchorU = options.fAnchorU;
		fAnchorV = options.fAnchorV;
		fIcon = options.fIcon;
	}

	public LatLng getPosition() {
		return fPosition;
	}

	public void setPosition(final LatLng position) {
		fPosition = position;
		fMap.redraw();
	}

	public String getTitle() {
		return fTitle;
	}

	public void setTitle(final String title) {
		fTitle = title;
	}

	public String getSnippet() {
		return fSnippet;
	}

	public void setSnippet(final String snippet) {
		fSnippet = snippet;
	}

	public BitmapDescriptor getIcon() {
		return fIcon;
	}

	public void setIcon(final BitmapDescriptor icon) {
		fIcon = icon;
		fMap.redraw();
	}

	public float getAnchorU() {
		return fAnchorU;
	}

	public float getAnchorV() {
		return fAnchorV;
	}

	public void showInfoWindow() {
		fMap.setInfoMarker(this);
	}

	public void hideInfoWindow() {
		if (isInfoWindowShown()) {
			fMap.setInfoMarker(null);
		}
	}

	public boolean isInfoWindowShown() {
		return fMap.getInfoMarker() == this;
	}

	public void remove() {
		fMap.removeMarker(this);
	}
}
