/*
 * A custom header bar that inflates header_layout into itself: a left image, a title (or a logo in
 * its place), an optional right text button, an optional right image button, a count label and a
 * badge. init reads the HeaderView styled attributes by index and uses them to fill the title and
 * left image and to decide which right-side buttons are visible. Callers reach the child views
 * through the getters to attach their own handlers. updateNewBadge decides from stored preferences
 * whether the badge is shown.
 */
package com.elvivan.brown.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvivan.brown.Brown;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

public class HeaderView extends AbstractView {
    private ImageView fBackButton;
    private ImageView fRightImage;
    private TextView fTitleText;
    private View fRightButton;
    private View fRightTextButton;
    private TextView fRightText;
    private TextView fCountText;

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(AttributeSet attrs) {
        View.inflate(getContext(), R.layout.header_layout, this);

        fBackButton = (ImageView) findViewById(R.id.header_left_image);
        fRightText = (TextView) findViewById(R.id.header_right_text);
        fRightImage = (ImageView) findViewById(R.id.header_right_image);

        fRightButton = findViewById(R.id.header_right_button);
        fRightTextButton = findViewById(R.id.header_right_text_button);

        fTitleText = (TextView) findViewById(R.id.header_title);
        fCountText = (TextView) findViewById(R.id.count);

        // On API level 16 and lower, the title container's gravity is set to START.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            ((RelativeLayout)findViewById(R.id.title_container)).setGravity(Gravity.START);
        }

        // The count label stays hidden until setCount is called.
        fCountText.setVisibility(View.GONE);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.HeaderView);
        // Index 1 of the HeaderView styleable is read as the title; when it is absent the title is
        // set to an empty string rather than keeping the layout's text.
        CharSequence title = ta.getText(1);        
        if (title != null) {            
            fTitleText.setText(title);
        }
        else {
            fTitleText.setText("");
        }
        
        // The left image is only replaced when index 0 supplies a drawable; otherwise the layout's
        // own image stays.
        Drawable leftImage = ta.getDrawable(0);
        if (leftImage != null) {
            fBackButton.setImageDrawable(leftImage);
        }

        CharSequence rightText = ta.getText(2);
        Drawable rightImage = ta.getDrawable(3);

        // Each right-side button is shown only when its attribute (text at index 2, drawable at
        // index 3) is set, so a header can show both, one or neither.
        if (rightText != null) {
            fRightTextButton.setVisibility(View.VISIBLE);
            fRightText.setText(rightText);
        }
        else {
            fRightTextButton.setVisibility(View.GONE);
        }

        if (rightImage != null) {
            fRightButton.setVisibility(View.VISIBLE);
            fRightImage.setImageDrawable(rightImage);
        }
        else {
            fRightButton.setVisibility(View.GONE);
        }
        
        addEvent();
    }
    
    public void changeTitleToLogo() {
    	findViewById(R.id.find_me_logo).setVisibility(View.VISIBLE);
    	findViewById(R.id.title_container).setVisibility(View.GONE);
    }
    
    public void changeTitleToText() {
    	findViewById(R.id.find_me_logo).setVisibility(View.GONE);
    	findViewById(R.id.title_container).setVisibility(View.VISIBLE);
    }
    
    private void addEvent() {
    	// Swaps the text style while the finger is down and restores it on release. Returning
    	// false leaves the event unconsumed, so the button's own click handling still runs.
    	fRightTextButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				
				if (action == MotionEvent.ACTION_DOWN) {
					fRightText.setTextAppearance(getContext(), R.style.text_actionbar_button_pressed);
				} else if (action == MotionEvent.ACTION_UP ){
					fRightText.setTextAppearance(getContext(), R.style.text_actionbar_button);
				}
				
				return false;
			}
		});
    }

    public TextView getCountText() {
        return fCountText;
    }

    public View getRightTextButton() {
    	return this.fRightTextButton;
    }

    public View getRightButton() {
    	// Prefers the text button when it is visible and otherwise returns the image button, even
    	// if that one is GONE.
    	return fRightTextButton.getVisibility() == View.VISIBLE ? this.fRightTextButton : this.fRightButton;
    }
    
	/**
	 * A disabled text button is drawn at 20% opacity, and an enabled one at full opacity.
	 */
	public void enableRightTextButton(boolean enabled) {
    	fRightTextButton.setEnabled(enabled);
    	
    	if (enabled) {
    		fRightTextButton.setAlpha(1.0f);
    	} else {
    		fRightTextButton.setAlpha(0.2f);
    	}
    }

    public ImageView getBackButton() {
        return fBackButton;
    }

    public TextView getTitleText() {
        return fTitleText;
    }

    public void setCount(int size) {
        fCountText.setVisibility(View.VISIBLE);
        // For example, setCount(3) shows "(3)" and makes the label visible.
        fCountText.setText(("(" + size + ")"));
    }
    
    /**
     * && binds tighter than ||, so the badge shows when there are new notices whose count differs
     * from the count last recorded as checked, or when an update is needed. For example, new 5 and
     * checked 5 with no update hides it, while new 5 and checked 3 shows it.
     */
    public void updateNewBadge() {
    	final View badge = findViewById(R.id.header_new_badge);
    	Brown brown = Brown.getInstance();
    	
    	int checkedNoticeCount = brown.getPreference("header_checked_notice_count", 0);
    	int newNoticeCount = brown.getPreference("new_notice_arrival_count", 0);
    	
    	// "0.0.1" is the fallback when no checked version has been stored yet.
    	String checkedVersion = brown.getPreference("header_checked_version", "0.0.1");
    	String latestVersion = brown.getLatestVersion();
    	
    	if (newNoticeCount > 0 && checkedNoticeCount != newNoticeCount || Helper.needToAppUpdate(checkedVersion, latestVersion)) {
    		badge.setVisibility(View.VISIBLE);
    	} else {
    		badge.setVisibility(View.GONE);
    	}
    }
}
