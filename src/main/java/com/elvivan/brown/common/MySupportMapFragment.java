/*
 * A map fragment that wraps the map's view in a TouchableWrapper and passes its touch down, up and
 * move callbacks on to a single listener set through addEventListener. onCreateView returns the
 * wrapper as the fragment's root, while getView still returns the inner map view.
 */
package com.elvivan.brown.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapFragment;

public class MySupportMapFragment extends MapFragment {
    public View    mOriginalContentView;
    public TouchableWrapper  mTouchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
        mTouchView = new TouchableWrapper(getActivity());
        // The map view becomes a child of the wrapper, so touches reach the map through it.
        mTouchView.addView(mOriginalContentView);
        mTouchView.addEventListener(new TouchableWrapper.TouchableWrapperListener() {
            @Override
            public void onMapTouchDown(MotionEvent me) {
                // The listener may be attached after the view is created, so each call checks for
                // it.
                if (customListener != null)
                    customListener.onMapTouchDown(me);
            }
            
            @Override
            public void onMapTouchUp(MotionEvent me) {
                if (customListener != null)
                    customListener.onMapTouchUp(me);
            }
            
            @Override
            public void onMapTouchMove(MotionEvent ev) {
                if (customListener != null)
                    customListener.onMapTouchMove(ev);
            }
        });
        // The wrapper, not the map view, is what gets attached to the fragment's container.
        return mTouchView;
    }

    @Override
    public View getView() {
        // Returns the inner map view rather than the wrapper that onCreateView returned.
        return mOriginalContentView;
    }

    private MySupportMapFragmentListener customListener;

    public void addEventListener(MySupportMapFragmentListener e) {
        // Only one listener is held; a new call replaces the previous one, and null stops
        // forwarding.
        customListener = e;
    }

    public interface MySupportMapFragmentListener {
        public void onMapTouchDown(MotionEvent me);
        public void onMapTouchUp(MotionEvent me);
        public void onMapTouchMove(MotionEvent ev);
    }
}
