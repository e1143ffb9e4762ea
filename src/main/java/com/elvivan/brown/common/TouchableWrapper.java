/*
 * FrameLayout placed around the map so that a listener sees raw touch events before the children
 * handle them. Dispatch then continues through the super call, so the map still pans and zooms.
 */
package com.elvivan.brown.common;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map view and reports touch down, move and up to its listener without consuming them.
 */
public class TouchableWrapper extends FrameLayout {

	private TouchableWrapperListener fListener;

	public TouchableWrapper(final Context context) {
		super(context);
	}

	/**
	 * Only one listener is kept, and a later call replaces the earlier one.
	 */
	public void addEventListener(final TouchableWrapperListener listener) {
		fListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		if (fListener != null) {
			// Other actions, such as cancel or extra pointers going down, are not reported.
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				fListener.onMapTouchDown(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				fListener.onMapTouchMove(ev);
				break;
			case MotionEvent.ACTION_UP:
				fListener.onMapTouchUp(ev);
				break;
			}
		}
		// Returns the children's answer, so the wrapper itself never consumes an event.
		return super.dispatchTouchEvent(ev);
	}

	public interface TouchableWrapperListener {

		public void onMapTouchDown(MotionEvent ev);

		public void onMapTouchUp(MotionEvent ev);

		public void onMapTouchMove(MotionEvent ev);
	}
}
