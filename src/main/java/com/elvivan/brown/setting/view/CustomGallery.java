/*
 * Gallery subclass whose only change is tap handling; the constructors pass straight through to
 * Gallery.
 */
package com.elvivan.brown.setting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Horizontal profile image picker; the centred item is the selected one. Flings and drags scroll as in Gallery.
 */
@SuppressWarnings("deprecation")
public class CustomGallery extends Gallery {

	public CustomGallery(final Context context) {
		super(context);
	}

	public CustomGallery(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGallery(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A tap selects the tapped image at once instead of scrolling it to the centre step by step.
	 */
	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		// pointToPosition maps the tap to an adapter position; a tap between items gives
		// INVALID_POSITION and returns false without changing the selection.
		final int position = pointToPosition((int) e.getX(), (int) e.getY());
		if (position == INVALID_POSITION) {
			return false;
		}
		// The true argument animates the move to the tapped item.
		setSelection(position, true);
		return true;
	}
}
