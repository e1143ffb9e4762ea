package com.elvivan.brown.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

public class AutoCompleteView extends AutoCompleteTextView {

	public interface FocusChange{
		public void onFocusChange();
	}
	private FocusChange fFocusChangeListener;
	public void setEventListener(FocusChange e) {
		fFocusChangeListener = e;
	}

	/**
	 * The base class's focus handling never runs; focus changes are reported only through the Back
	 * key path below.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
	}
	 
    /**
     * Choosing a suggestion from the drop-down never changes the field's text.
     */
    @Override
    protected void replaceText(CharSequence text) {
    }

	public AutoCompleteView(Context context) {
		super(context);
	}

	public AutoCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoCompleteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		super.performFiltering(text, keyCode);

	}

	/**
	 * Asks for the keyboard on every touch, before the base touch handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		showSoftkeyboard();
		return super.onTouchEvent(event);
	}

	private void showSoftkeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/**
	 * Returning true consumes Back, so the activity never sees it while this field has focus. The
	 * down and up events of one press both arrive here, and the listener hears the up alone.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Back key hides the keyboard and notifies the listener instead of the default handling
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			if(fFocusChangeListener != null && event.getAction() == KeyEvent.ACTION_UP) fFocusChangeListener.onFocusChange();
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}
	
	@Override
	public void dismissDropDown() {
		super.dismissDropDown();
	}
	
}
