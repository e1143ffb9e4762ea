/*
 * Shows a centered error screen whose icon, title and subtitle come from XML attributes; a title
 * or subtitle with no text is hidden.
 */
package com.elvivan.brown.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.inhouse.linewru.R;

public class ErrorPage extends RelativeLayout {

	private TextView fTitle;
	private TextView fSubTitle;

	public ErrorPage(Context context) {
		super(context);
	}

	public ErrorPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContentView(attrs);
	}

	private void initContentView(AttributeSet attrs) {

		// The layout's children attach straight to this view, so the lookups below find them.
		View.inflate(getContext(), R.layout.common_errorpage, this);

		fTitle = (TextView) findViewById(R.id.center_text_title);
		fSubTitle = (TextView) findViewById(R.id.center_text_sub_title);

		// ErrorPage attributes: 0 icon, 1 title, 2 sub title
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ErrorPage);
		setIcon(ta.getResourceId(0, -1));

		// Null means the attribute is unset, so the matching view is removed from layout instead
		// of left empty.
		CharSequence text = ta.getText(1);

		if (text != null) {
			fTitle.setVisibility(View.VISIBLE);
			fTitle.setText(text.toString());
		} else {
			fTitle.setVisibility(View.GONE);
		}

		CharSequence subText = ta.getText(2);

		if (subText != null) {
			fSubTitle.setVisibility(View.VISIBLE);
			fSubTitle.setText(subText.toString());
		} else {
			fSubTitle.setVisibility(View.GONE);
		}
		// Comes after every read, since a recycled array must not be used again.
		ta.recycle();
	}

	public void setIcon(int resId) {
		ImageView image = (ImageView) findViewById(R.id.center_image);
		image.setImageResource(resId);
	}	

	/**
	 * Changes the text only, so a title hidden for lack of an attribute stays hidden.
	 */
	public void setTitle(String s) {
		fTitle.setText(s);
	}
	
	public void setSubTitle(String s) {
		fSubTitle.setText(s);
	}
	

}
