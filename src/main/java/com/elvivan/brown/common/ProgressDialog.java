/*
 * A full-screen translucent, non-dimming dialog that shows either a spinning progress image or a
 * completion layer. onCreate inflates progress_dialog, looks up the two layers and the image, and
 * builds the rotation, so setLayerType works only after the dialog has been created. show(type)
 * first shows the dialog, which runs onCreate on first use, and then picks the layer. The back key
 * is swallowed, so the dialog closes only when code hides or dismisses it.
 */
package com.elvivan.brown.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.linecorp.inhouse.linewru.R;

public class ProgressDialog extends Dialog {
	/**
	 * These are compared by value in setLayerType; any other number leaves the layers as they
	 * were.
	 */
	public static int PROGRESS_TYPE = 1;
	public static int COMPLETE_TYPE = 2;
	
	private ImageView fProgressImage;
	private View fCompleteLayer;
	private View fProgressLayer;
	private RotateAnimation fRotateAnimation;
	
	public ProgressDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	public ProgressDialog(Context context, String buttonTitle, View.OnClickListener singleListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	public ProgressDialog(Context context, String leftButtonTitle, String rightButtonTitle, android.view.View.OnClickListener leftListener, android.view.View.OnClickListener rightListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0f;
        getWindow().setAttributes(lpWindow);
        
        setContentView(R.layout.progress_dialog);
        
        setView();
        initAnimation();
        addEvent();
    }

    private void initAnimation() {
        // One full turn about the image's centre every 500 ms, at constant speed because of the
        // linear interpolator, repeating without end.
        fRotateAnimation =
        	   new RotateAnimation(0, 360,
        	     Animation.RELATIVE_TO_SELF, 0.5f,
        	     Animation.RELATIVE_TO_SELF, 0.5f);
        fRotateAnimation.setInterpolator(new LinearInterpolator());
        fRotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        fRotateAnimation.setDuration(500);
	}

	public void show(int progressType) {
        super.show();
        // Must follow super.show, which creates the dialog on first use so that the layer views
        // and the animation exist.
        setLayerType(progressType);
    }
    
    private void setView() {
    	fCompleteLayer = findViewById(R.id.complete_layer);
    	fProgressLayer = findViewById(R.id.progress_layer);
    	fProgressImage = (ImageView) findViewById(R.id.progress_round_image);
    }

    private void addEvent() {
    	
    }

    @Override
    public void hide() {
    	super.hide();
    }
    
    @Override
    public void onBackPressed() {
    }
    
    public void setLayerType(int type) {
    	if (PROGRESS_TYPE == type) {
    		// The progress type shows the spinner layer and restarts the rotation; the complete
    		// type shows the completion layer and hides the spinner layer.
    		fCompleteLayer.setVisibility(View.GONE);
    		fProgressLayer.setVisibility(View.VISIBLE);
    		fProgressImage.startAnimation(fRotateAnimation);
    	} else if (COMPLETE_TYPE == type) {
    		fCompleteLayer.setVisibility(View.VISIBLE);
    		fProgressLayer.setVisibility(View.GONE);
    	}
    }
}
