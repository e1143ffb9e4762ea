/*
 * Shows its drawable multiplied by a tint colour while pressed and untinted otherwise; the colour
 * comes from the first attribute of its styleable, falling back to an opaque light grey when the
 * layout sets none.
 */
package com.elvivan.brown.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.linecorp.inhouse.linewru.R;

/**
 * 특정 이미지를 tint 로 표현 할 때, 사용하는 ImageView
 */
public class TintImageView extends ImageView {

    private ColorFilter fFilter;

    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.TintImageView);
        int tintColor = array.getColor(0, 0xffcccccc);
        array.recycle();
        // MULTIPLY turns white areas into the tint colour, darkens the rest and keeps transparent
        // areas transparent.
        fFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        Drawable d = this.getDrawable();
        if (d != null) {
            // Mutated so that other views showing the same resource are not tinted too.
            d = d.mutate();
            if (pressed) {
                d.setColorFilter(fFilter);
            } else {
                d.clearColorFilter();
            }
        }
    }
}
