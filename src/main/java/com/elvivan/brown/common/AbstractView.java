/*
 * A relative layout base that sends all three constructors into one init hook that each subclass
 * implements.
 */
package com.elvivan.brown.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class AbstractView extends RelativeLayout {

	public AbstractView(Context context) {
		super(context);
		init(null);
	}

	public AbstractView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public AbstractView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * Runs inside the superclass constructor, so subclass field initializers have not run yet;
	 * attrs is null when the view is built in code.
	 */
	protected abstract void init(AttributeSet attrs);
	
}
