/*
 * A full-screen translucent dialog that shows an error page with an icon, a title and a subtitle.
 * Each setter stores its value in a field and also forwards it to the error page view when that
 * view exists. onCreate replays the stored values once the layout is in place, so values set
 * before the dialog is first shown are not lost. An icon of -1 and a null text count as "not set"
 * and are ignored.
 */
package com.elvivan.brown.common;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.linecorp.inhouse.linewru.R;

public class ErrorPageDialog extends BaseDialog {
	private ErrorPage fErrorPage;
	/**
	 * -1 marks "no icon chosen"; because setIcon skips -1, a later call with -1 cannot clear an
	 * icon that is already set.
	 */
	private int fResId = -1;
	private String fTitle;
	private String fSubTitle;
	
	public ErrorPageDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	public ErrorPageDialog(Context context, String buttonTitle, View.OnClickListener singleListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	public ErrorPageDialog(Context context, String leftButtonTitle, String rightButtonTitle, android.view.View.OnClickListener leftListener, android.view.View.OnClickListener rightListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // FLAG_DIM_BEHIND with a dimAmount of 0 asks for dimming, but at zero strength, so the
        // screen behind stays at full brightness.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.error_page_dialog);
        
        setView();
        addEvent();
        
        // Replays the values cached before the window existed; fields still at -1 or null are
        // skipped by the setters and leave the layout's defaults.
        setIcon(fResId);
        setTitle(fTitle);
        setSubTitle(fSubTitle);
    }

	public void setIcon(int resId) {
		// The cache is updated whether or not the view exists, so onCreate can apply the icon
		// later.
		if (resId != -1) {
			if (fErrorPage != null) {
				fErrorPage.setIcon(resId);
			}
			fResId = resId;
		}
	}
	
	public void setTitle(String s) {
		if (s != null) {
			if (fErrorPage != null) {
				fErrorPage.setTitle(s);
			}
			fTitle = s;
		}
	}

	public void setSubTitle(String s) {
		if (s != null) {
			if (fErrorPage != null) {
				fErrorPage.setSubTitle(s);
			}
			fSubTitle = s;
		}
	}

	public void show(int progressType) {
        super.show();
    }
    
    private void setView() {
    	
    }

    private void addEvent() {
    	
    }

    @Override
    public void onDismiss() {
    	super.onDismiss();
    }
}
