// Stand-in for the Google Maps Android API: MapFragment (its view is the stand-in map drawing).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private GoogleMap fMap;

	/**
	 * Never null here, unlike the real getMap before its view exists.
	 */
	public GoogleMap getMap() {
		if (fMap == null) {
			fMap = new GoogleMap();
		}
		return fMap;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return getMap().createView(inflater.getContext());
	}
}
