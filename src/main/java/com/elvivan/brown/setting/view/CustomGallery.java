package com.elvivan.brown.setting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Horizontal profile image picker; the centred item is the selected one. A tap selects the tapped image and a fling
 * moves one image, both at once rather than through Gallery's animated fling.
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

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		final int position = pointToPosition((int) e.getX(), (int) e.getY());
		if (position == INVALID_POSITION) {
			return false;
		}
		setSelection(position, true);
		return true;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		final int position = getSelectedItemPosition() + (velocityX > 0 ? -1 : 1);
		if (position >= 0 && position < getCount()) {
			setSelection(position, true);
		}
		return true;
	}
}
