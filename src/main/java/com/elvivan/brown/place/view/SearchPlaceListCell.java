/*
 * A row in place search results, showing the place name with the matched parts highlighted, an
 * address line and an icon. setData builds a SpannableString from the item's matched ranges and
 * sets the title and the address. Items that have a place id show the pin icon and the address,
 * while other items show a search icon and hide the address.
 */
package com.elvivan.brown.place.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.PlaceItem;
import com.linecorp.inhouse.linewru.R;

import java.util.List;

public class SearchPlaceListCell extends LinearLayout
{

    //
    // Fields
    //

    private ImageView fPin;

    private TextView fTitle;

    private TextView fDetail;

    //
    // Constructors
    //

    public SearchPlaceListCell(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        this.initContentView();
    }


    public SearchPlaceListCell(final Context context)
    {
        super(context);
        this.initContentView();

    }

    //
    // Private Methods
    //

    private void initContentView()
    {
        View.inflate(this.getContext(), R.layout.place_search_item, this);
        this.addEvent();

        this.fPin = (ImageView) this.findViewById(R.id.pin);
        this.fTitle = (TextView) this.findViewById(R.id.title);
        this.fDetail = (TextView) this.findViewById(R.id.detail);
    }

    private void addEvent()
    {}

    //
    // Public Methods
    //

    public void setData(final PlaceItem placeResult)
    {
        final String titleStr = placeResult.getName().toString();
        final SpannableString ss = new SpannableString(titleStr);

        // Each entry is read as {start, end} with end exclusive, as setSpan expects. A range
        // outside the name's length makes setSpan throw.
        final List<int[]> substrings = placeResult.getMatchedSubstrings();

        // Highlights the parts of the name that match the search
        if (substrings != null)
        {
            for (final int[] subString : placeResult.getMatchedSubstrings())
            {
                // Example: for the name "Central Park" and the range {0, 7}, only "Central" gets
                // the highlight style. Overlapping ranges each add their own span.
                ss.setSpan(new TextAppearanceSpan(Helper.BROWN.getApplication(), R.style.text_place_search02_on), subString[0], subString[1], 0);
            }
        }

        this.fTitle.setText(ss);
        // The address is set even when the branch below then hides it.
        this.fDetail.setText(placeResult.getAddress());

        if (placeResult.hasPlaceId())
        {
            this.fPin.setImageResource(R.drawable.wru_place_ic_pin);
            this.fDetail.setVisibility(VISIBLE);
        }
        else
        {
            this.fPin.setImageResource(R.drawable.wru_place_ic_search02);
            this.fDetail.setVisibility(GONE);
        }
    }

}
