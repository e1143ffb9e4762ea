/*
 * Inserts a FrameLayout between the activity's content frame and its root view. Every ACTION_DOWN
 * passing through that wrapper is checked against the on-screen bounds of the focused EditText. A
 * touch outside those bounds hides the keyboard and moves the focus to the wrapper. The touch is
 * then dispatched as usual, so the touched view still receives it.
 */
package com.elvivan.brown.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Hides the soft keyboard and clears the focus when the user touches the screen outside the focused EditText.
 */
public class EditTextOutSideClick {

	private final Activity fActivity;
	/**
	 * fRect and fLocation are reused on every touch instead of being allocated each time.
	 */
	private final Rect fRect = new Rect();
	private final int[] fLocation = new int[2];
	private final FrameLayout fWrapper;

	/**
	 * Call after setContentView: the content view is moved into a wrapper that watches every touch.
	 */
	public EditTextOutSideClick(final Activity activity) {
		fActivity = activity;
		final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Only the first child of android.R.id.content is moved; without a layout set,
		// getChildAt(0) is null.
		final View root = content.getChildAt(0);
		fWrapper = new FrameLayout(activity) {
			@Override
			public boolean dispatchTouchEvent(final MotionEvent ev) {
				if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
					onTouchDown(ev);
				}
				return super.dispatchTouchEvent(ev);
			}
		};
		content.removeView(root);
		fWrapper.addView(root);
		// Index 0 puts the wrapper where the root was, and MATCH_PARENT makes it fill the content
		// frame.
		content.addView(fWrapper, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void onTouchDown(final MotionEvent ev) {
		final View focus = fWrapper.findFocus();
		if (focus instanceof EditText) {
			focus.getLocationOnScreen(fLocation);
			// Both sides use screen coordinates: getLocationOnScreen for the field and
			// getRawX/getRawY for the touch.
			fRect.set(fLocation[0], fLocation[1], fLocation[0] + focus.getWidth(), fLocation[1] + focus.getHeight());
			// Example: a field at (100, 400) sized 300x80 covers x 100 to 399 and y 400 to 479, so
			// a touch at (150, 500) is outside.
			if (!fRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				final InputMethodManager imm = (InputMethodManager) fActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				// The wrapper takes the focus; a bare clearFocus() could hand it straight back to the field.
				fWrapper.setFocusableInTouchMode(true);
				fWrapper.requestFocus();
			}
		}
	}
}
