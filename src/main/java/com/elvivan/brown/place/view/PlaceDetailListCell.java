/*
 * A list row that shows one user's name and photo, with two toggle buttons for the arrive and
 * leave alarms of an Alarm. setData stores the alarm and redraws the buttons from it. Each click
 * flips the matching flag on that alarm, redraws both buttons, and then passes the new selected
 * state to the listener. The buttons are visible only while the alarm is active, and each one is
 * selected only when the alarm is active and its flag is set. Until setOnChangedListener is
 * called, a do-nothing listener takes the callbacks, so the click handlers can call it without a
 * check.
 */
package com.elvivan.brown.place.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvivan.brown.common.RoundImageView;
import com.elvivan.brown.model.Alarm;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

public class PlaceDetailListCell extends LinearLayout
{

    //
    // Fields
    //
    public interface OnChangedListener
    {
        /**
         * Called after an arrive click with the button's selected state as redrawn, which is true
         * only when the alarm is active and its enter flag is set.
         */
        public void onArriveClick(boolean isOn);

        public void onLeaveClick(boolean isOn);
    }

    /**
     * The alarm the buttons read from and write to; it is null until setData, and while it is null
     * clicks change nothing.
     */
    private Alarm fAlarm;

    private Button fEnterImage;

    private Button fLeaveImage;

    private RoundImageView fUserPhoto;

    /**
     * Default that ignores callbacks, so the click handlers can call it before any listener has
     * been set.
     */
    private OnChangedListener fOnChangedListener = new OnChangedListener()
    {

        @Override
        public void onArriveClick(final boolean isOn)
        {
            // do nothing
        }

        @Override
        public void onLeaveClick(final boolean isOn)
        {
            // do nothing
        }

    };

    //
    // Constructors
    //

    public PlaceDetailListCell(final Context context)
    {
        super(context);
        this.initContentView();
    }

    public PlaceDetailListCell(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        this.initContentView();
    }

    //
    // Public Methods
    //

    public void setOnChangedListener(final OnChangedListener listener)
    {
        this.fOnChangedListener = listener;
    }

    //
    // Private Methods
    //

    private void initContentView()
    {
        // Inflates into this view itself, so the findViewById calls below search the inflated
        // children.
        View.inflate(this.getContext(), R.layout.place_detail_cell, this);

        this.fEnterImage = (Button) this.findViewById(R.id.enter_image);
        this.fLeaveImage = (Button) this.findViewById(R.id.leave_image);

        // Must run after both buttons are looked up, because it measures them.
        this.setButtonWidth();

        this.fUserPhoto = (RoundImageView) this.findViewById(R.id.user_photo);

        this.addEvent();
    }

    // Gives both buttons and their container the width of the wider button
    private void setButtonWidth()
    {
        // measure(0, 0) passes UNSPECIFIED specs, so each button reports the width its own content
        // needs.
        this.fLeaveImage.measure(0, 0);
        this.fEnterImage.measure(0, 0);

        final int leaveButtonWidth = this.fLeaveImage.getMeasuredWidth();
        final int enterButtonWidth = this.fEnterImage.getMeasuredWidth();

        final RelativeLayout buttonContainer = (RelativeLayout) this.findViewById(R.id.button_container);

        // Example: a leave width of 96 and an enter width of 80 give 96, and Helper.dp(1.0F) is
        // added before both buttons and the container get that width.
        int buttonWidth = leaveButtonWidth > enterButtonWidth ? leaveButtonWidth : enterButtonWidth;

        buttonWidth += Helper.dp(1.0F);

        this.fLeaveImage.setWidth(buttonWidth);
        this.fEnterImage.setWidth(buttonWidth);
        final ViewGroup.LayoutParams layoutParams = buttonContainer.getLayoutParams();

        layoutParams.width = buttonWidth;

        buttonContainer.setLayoutParams(layoutParams);


    }

    private void addEvent()
    {
        this.fEnterImage.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View v)
            {
                if (PlaceDetailListCell.this.fAlarm != null)
                {
                    // The new flag is the inverse of the button's current selected state, not of
                    // the alarm's stored flag.
                    PlaceDetailListCell.this.fAlarm.setEnterFlag(!PlaceDetailListCell.this.fEnterImage.isSelected());

                    PlaceDetailListCell.this.updateButton();

                    // Reads isSelected after updateButton, so the listener gets the state as
                    // redrawn, which stays false while the alarm is inactive.
                    PlaceDetailListCell.this.fOnChangedListener.onArriveClick(PlaceDetailListCell.this.fEnterImage.isSelected());
                }
            }
        });
        this.fLeaveImage.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View v)
            {
                if (PlaceDetailListCell.this.fAlarm != null)
                {
                    PlaceDetailListCell.this.fAlarm.setLeaveFlag(!PlaceDetailListCell.this.fLeaveImage.isSelected());

                    PlaceDetailListCell.this.updateButton();

                    PlaceDetailListCell.this.fOnChangedListener.onLeaveClick(PlaceDetailListCell.this.fLeaveImage.isSelected());
                }
            }
        });

    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void updateButton()
    {
        // With no alarm the buttons keep whatever state they had before.
        if (this.fAlarm != null)
        {
            this.setButtonOnOff(this.fEnterImage, this.fAlarm.getActiveFlag() && this.fAlarm.getEnterFlag());
            this.setButtonOnOff(this.fLeaveImage, this.fAlarm.getActiveFlag() && this.fAlarm.getLeaveFlag());
            // The active flag hides both buttons and also forces them to unselected, whatever the
            // enter and leave flags are.
            if (this.fAlarm.getActiveFlag())
            {
                this.fEnterImage.setVisibility(VISIBLE);
                this.fLeaveImage.setVisibility(VISIBLE);
            }
            else
            {
                this.fEnterImage.setVisibility(GONE);
                this.fLeaveImage.setVisibility(GONE);
            }

        }
    }

    private void setButtonOnOff(final Button button, final boolean onoff)
    {
        // The selected state is what the click handlers read and invert on the next click.
        button.setSelected(onoff);

        if (onoff)
        {
            button.setTextAppearance(this.getContext(), R.style.text_place_btn_on);
        }
        else
        {
            button.setTextAppearance(this.getContext(), R.style.text_place_btn_off);
        }
    }

    public void setData(final User user, final Alarm alarm)
    {
        // Stored before updateButton, which reads it; a null alarm leaves the buttons as they were
        // and turns clicks off.
        this.fAlarm = alarm;

        this.updateButton();

        ((TextView) this.findViewById(R.id.user_name)).setText(user.getName().toString());
        this.fUserPhoto.setUrl(user.getImageUrl());


    }

}
