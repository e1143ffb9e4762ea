/*
 * A cell for one group place that shows the place itself, an "add place" panel, or nothing, chosen
 * by sentinel place ids. For a real place, setData sets the name and starts three loads: a
 * reverse-geocoded address, the last editor's photo and a static map image. The address callback
 * is matched to the cell through a tag on the address view, so a reused cell ignores answers meant
 * for an earlier place. dispatchDraw draws right and bottom divider lines over the children,
 * driven by a Rect given through setRect.
 */
package com.elvivan.brown.place.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivan.brown.common.RoundImageView;
import com.elvivan.brown.model.Location;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.GoogleGeoMapUtil;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.SquareImageLoader;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

public class PlaceListCell extends LinearLayout
{

    //
    // Fields
    //

    public static long INVITE_PLACE_CELL_CODE = -101010101;

    /**
     * Sentinel place id: setData hides both panels and leaves the cell empty.
     */
    public static long EMPTY_PLACE_CELL_CODE = -101010102;

    private Place fPlace;

    private TextView fPlaceName;

    private RoundImageView fMapImage;

    private RoundImageView fUserPhoto;

    /**
     * Only right and bottom are read: a positive value draws that side's divider, and null draws
     * none.
     */
    private Rect fOutRect;

    private View fPlaceContainer;

    private View fAddPlaceContainer;

    private TextView fPlaceAddress;

    //
    // Constructors
    //

    public PlaceListCell(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        this.initContentView();
    }


    public PlaceListCell(final Context context)
    {
        super(context);
        this.initContentView();
    }

    //
    // Private Methods
    //

    private void initContentView()
    {
        View.inflate(this.getContext(), R.layout.place_list_cell, this);
        this.fPlaceContainer = this.findViewById(R.id.place_cell_container);
        this.fAddPlaceContainer = this.findViewById(R.id.add_cell_container);
        this.fPlaceName = (TextView) this.findViewById(R.id.place_name);
        this.fPlaceAddress = (TextView) this.findViewById(R.id.place_address);
        this.fUserPhoto = (RoundImageView) this.findViewById(R.id.place_owner_photo);
        this.fMapImage = (RoundImageView) this.findViewById(R.id.place_static_map);
        // Placeholder shown while the map image loads.
        this.fMapImage.setLoadingImageResource(R.drawable.member_list_circle);

        this.addEvent();
    }

    private void addEvent()
    {}

    private void setGoogleStaticImage()
    {
        final Location loc = new Location();
        loc.setLatitude(this.fPlace.getLatitude());
        loc.setLongitude(this.fPlace.getLongitude());
        // The same value is used for width and height, so the requested map is square.
        final int size = 233;
        final String query = GoogleGeoMapUtil.createGoogleStaticMapQuery(loc, size, size, 2, 16);
        // The cache key is derived from the query, so the same coordinates and size share a key.
        // decodeBitmap fetches the image synchronously on whatever thread the loader calls it on.
        this.fMapImage.setUrl(Helper.getStaticMapImageKey(query), new SquareImageLoader.SquareBitmapDecoder()
        {

            @Override
            public Bitmap decodeBitmap()
            {

                return Task.getStaticMapImageInCurrentThread(query);

            }


            @Override
            public boolean hasError()
            {
                return false;
            }

        });
    }

    private void setUserPhoto()
    {
        final User modifiedUser = Helper.MODEL.getUser(this.fPlace.getLastModifiedUserId());
        // The photo is set only when the last editor is known and is a member of the place's
        // group; otherwise the photo view is left as it was.
        if (modifiedUser != null && modifiedUser.isMemberOfGroup(this.fPlace.getGroupId()))
        {
            this.fUserPhoto.setUrl(modifiedUser.getImageUrl());
        }
    }

    private void setAddress()
    {

        final Place place = this.fPlace;

        // The tag lets a late geocoding result be ignored once the cell shows another place
        this.fPlaceAddress.setTag(place);

        // Cleared first, so a reused cell does not show the previous place's address while the
        // lookup runs.
        this.fPlaceAddress.setText("");

        // Argument order is longitude, then latitude.
        Helper.reverseGeocoding(this.fPlace.getLongitude(), this.fPlace.getLatitude(), new AsyncListener<String>()
        {

            @Override
            public void onResult(final String addr)
            {
                // Identity comparison: the result is dropped if setData has since been called with
                // another Place object. A null address leaves the field empty.
                if(place == PlaceListCell.this.fPlaceAddress.getTag() ) {
                    if(addr != null) {
                        PlaceListCell.this.fPlaceAddress.setText(addr);
                    }
                }
            }

            @Override
            public void onError(final Exception e)
            {
            }
        });
    }

    //
    // Public Methods
    //

    public void setData(final Place place)
    {

        this.fPlace = place;

        // The two sentinel branches set neither the name, address, photo nor map, so the hidden
        // views keep the values they last had.
        if (place.getPlaceId() == INVITE_PLACE_CELL_CODE)
        {
            this.fPlaceContainer.setVisibility(GONE);
            this.fAddPlaceContainer.setVisibility(VISIBLE);
        }
        else if (place.getPlaceId() == EMPTY_PLACE_CELL_CODE)
        {
            this.fPlaceContainer.setVisibility(GONE);
            this.fAddPlaceContainer.setVisibility(GONE);
        }
        else
        {

            this.fPlaceName.setText(this.fPlace.getName());

            this.fPlaceContainer.setVisibility(VISIBLE);
            this.fAddPlaceContainer.setVisibility(GONE);
            this.setAddress();
            this.setUserPhoto();
            this.setGoogleStaticImage();

        }

    }

    public void setRect(final Rect outRect)
    {
        this.fOutRect = outRect;
    }

    @Override
    protected void dispatchDraw(final Canvas canvas)
    {
        super.dispatchDraw(canvas);

        if (this.fOutRect != null)
        {
            // Stroke paint with default width, colored black at alpha 0x1A, so the lines are
            // faint.
            final Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0x1A000000);


            if (this.fOutRect.right > 0)
            {
                // Drawn at x = width - 1 so the line falls inside the view's bounds; for example,
                // a width of 360 puts the line at x 359 from top to bottom.
                canvas.drawLine(this.getWidth() - 1, 0, this.getWidth() - 1, this.getHeight(), paint);
            }
            if (this.fOutRect.bottom > 0)
            {
                // Likewise at y = height - 1 across the full width.
                canvas.drawLine(0, this.getHeight() - 1, this.getWidth(), this.getHeight() - 1, paint);
            }

        }
    }


}
