/*
 * Shows a compass as a background image with a heading image stacked on top, and turns the heading
 * image against the device heading so that it points north. The view starts hidden. setHeading
 * shows it whenever there is tilt or the heading is off north. When the reading is flat and due
 * north, setHeading fades it out, and the fade's end listener then sets it GONE.
 */
package com.elvivan.brown.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.linecorp.inhouse.linewru.R;

public class CompassView extends RelativeLayout {
	private ImageView fHeadingImageView;
	private Animation fHidingAnimation;
	
	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	protected void init(AttributeSet attrs) {
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CompassView);
		
		// The heading falls back to the built-in compass drawable; the background stays empty.
		Drawable headingImage = ta.getDrawable(R.styleable.CompassView_cv0HeadingImage);
		Drawable bgImage = ta.getDrawable(R.styleable.CompassView_cv1BackgroundImage);
		ta.recycle();
		ImageView bgImageView = new ImageView(getContext());
		// Neither child gets layout rules, so both sit at the top-left corner, and the heading,
		// added second, draws over the background.
		bgImageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		if(bgImage != null) bgImageView.setImageDrawable(bgImage);
		this.addView(bgImageView);
		
		fHeadingImageView = new ImageView(getContext());
		fHeadingImageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		if(headingImage != null) fHeadingImageView.setImageDrawable(headingImage);
		else fHeadingImageView.setImageResource(R.drawable.compass);
		this.addView(fHeadingImageView);

		setVisibility(View.GONE);
		fHidingAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		fHidingAnimation.setStartTime(2000);
		fHidingAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				CompassView.this.setVisibility(View.GONE);
			}
		});
	}
	
	public void setHeading(float tilt, float heading){
		// 傾きなし・北向きの場合はコンパスをフェードアウトさせる
		if(tilt == 0 && heading % 360 == 0){
			// Fades only from a visible state and not while a fade is already running. Headings
			// that are multiples of 360, such as 720 or -360, count as north.
			if(getVisibility() == View.VISIBLE && (!fHidingAnimation.hasStarted() || fHidingAnimation.hasEnded())){
				startAnimation(fHidingAnimation);
			}
		}
		else{
			// Reset clears hasStarted, so a later north reading can fade again. Cancelling ends a
			// running fade, which hides the view, so it is shown after that.
			fHidingAnimation.cancel();
			fHidingAnimation.reset();
			setVisibility(View.VISIBLE);
			// Negated so the image turns opposite to the device: a heading of 90 rotates it to
			// -90.
			fHeadingImageView.setRotation(-heading);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Sets the anti-alias flag on the paints used to draw the children, smoothing the edges of
		// the rotated heading image.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
		super.dispatchDraw(canvas);
	}
		 
}
