/*
 * Screen for choosing where a place sits on a map and how large its radius is. It works either on
 * a place passed in the intent under "place" or on a new one built from the current user, group
 * and location. Setup that depends on the map waits until the map has loaded, so the circle
 * overlay, the camera listener and the click handlers exist only after that callback. Dragging the
 * map moves the place's centre to the camera target, and the radius buttons change its size.
 * Search runs in a separate screen whose result recentres the camera, and Next hands the place to
 * the naming screen and relays its outcome to this screen's caller.
 */
package com.elvivan.brown.place;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.elvivan.brown.Brown;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.MySupportMapFragment;
import com.elvivan.brown.main.MapController;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.model.User;
import com.elvivan.brown.place.view.MapCircle;
import com.elvivan.brown.place.view.NewPlaceButton;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.ModelChangeListener;
import com.elvivan.brown.util.UserMarker;
import com.linecorp.inhouse.linewru.R;

import java.util.ArrayList;
import java.util.List;

public class NewPlaceActivity extends BaseActivity implements ModelChangeListener {
    public final static Model MODEL = Model.getInstance();

    private View fClearButton;
    private View fSearchButton;
    private TextView fSearchText;
    private MapCircle fCircle;
    private UserMarker myMarker;
    private int fVersion = 0;
    private HeaderView fHeaderView;
    private Place fPlace;
    private GoogleMap fMapView;
    /**
     * Radius buttons in layout order; index 0 supplies the default radius for a new place.
     */
    List<NewPlaceButton> fButtonList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.place_new_activity);
        // A non-null extra means an existing place; a place id on it later switches the header
        // into edit mode.
        fPlace = (Place) this.getIntent().getSerializableExtra("place");
        if (fPlace == null) {
            Location loc = Brown.getInstance().getLocation();
            fPlace = new Place();
            fPlace.setOwnerId(Helper.MODEL.getCurrentUser().getUserId());
            fPlace.setGroupId(Helper.MODEL.getCurrentGroupId());
            if (loc != null) {
                fPlace.setLatitude(loc.getLatitude());
                fPlace.setLongitude(loc.getLongitude());
            } else {
                fPlace.setLatitude(0);
                fPlace.setLongitude(0);

            }
        }
        setView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the screen is started, so model changes refresh the user's pin
        // only while visible; onStop removes the listener.
        MODEL.addListener(this);
        Helper.gaScreen(R.string.ga_scr_addPlace);
    }

    @Override
    protected void onStop() {
        MODEL.removeListener(this);
        super.onStop();
    }

    @Override
    public void onModelChanged(Model model) {
        updateMyPin();
    }

    private void findButton() {
        fButtonList = new ArrayList<NewPlaceButton>();
        ViewGroup buttonContainer = (ViewGroup) findViewById(R.id.meterButton_container);

        // Every child of the container is cast to NewPlaceButton, so the container must hold
        // nothing else.
        for (int i = 0; i < buttonContainer.getChildCount(); i++) {
            fButtonList.add((NewPlaceButton) buttonContainer.getChildAt(i));
        }
    }

    private void addButtonEvent() {
        for (NewPlaceButton v : fButtonList) {
            v.addEvent();
        }
    }

    private void selectButton(int radius) {
        for (NewPlaceButton v : fButtonList) {
            // Selects only buttons whose meter value equals radius; if none match, all end up
            // unselected.
            v.selectButton(v.getMeter() == radius);
        }
    }

    private void setView() {
        findButton();
        MySupportMapFragment mapFragment =
                (MySupportMapFragment) getFragmentManager().findFragmentById(R.id.map);

        fHeaderView = (HeaderView) findViewById(R.id.header);
        // A place id means an existing place is being edited, so the header shows a close icon and
        // the place's name.
        if (fPlace.getPlaceId() != null) {
            fHeaderView.getBackButton().setImageResource(R.drawable.wru_com_ic_close);
            fHeaderView.getTitleText().setText(fPlace.getName());
        }
        fSearchText = (TextView) findViewById(R.id.searchText);
        fClearButton = findViewById(R.id.button_clear);
        fClearButton.setVisibility(View.GONE);
        fSearchButton = findViewById(R.id.searchButton);

        fMapView = mapFragment.getMap();
        fMapView.getUiSettings().setTiltGesturesEnabled(false);
        
        
        // Everything that needs the loaded map or fCircle runs here; until this fires, fCircle is
        // null, which the next button checks.
        fMapView.setOnMapLoadedCallback(new OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {

                fCircle = new MapCircle();
                fCircle.addCircleToView(findViewById(R.id.map), fMapView, mapFragment, fPlace);

                // A new place takes the first button's meter value as its radius and that button's
                // label as the circle text.
                if (fPlace.getPlaceId() == null) {
                    NewPlaceButton defaultButton = fButtonList.get(0);
                    fPlace.setRadius(defaultButton.getMeter());
                    fCircle.setCircleText(defaultButton.getText());
                }
                fCircle.updateCircle();
                // Moves the camera without animation to frame the radius, then refreshes the
                // circle again for the new camera.
                changeMap(false);
                fCircle.updateCircle();
                selectButton((int) fPlace.getRadius());

                // Registered after the initial camera move; from then on, each camera change
                // copies the camera target into the place's centre.
                fMapView.setOnCameraChangeListener(new OnCameraChangeListener() {

                    @Override
                    public void onCameraChange(CameraPosition camera) {
                        fPlace.setLatitude(camera.target.latitude);
                        fPlace.setLongitude(camera.target.longitude);
                        fCircle.updateCircle();
                        fCircle.updateCircleByDelay();
                    }
                });


                // Handlers are attached only now, after fCircle exists, because several of them
                // call into it.
                updateMyPin();
                addEvent();
                addButtonEvent();
            }
        });


        setBottomLayer();
    }

    /**
     * Needs a location with a non-zero fix time. The first call creates the marker; later calls
     * only update its title and position, so repeated model changes reuse one marker.
     */
    protected void updateMyPin() {
        User user = Model.getInstance().getCurrentUser();
        Location loc = Brown.getInstance().getLocation();
        if (loc != null && loc.getTime() != 0) {
            LatLng position = new LatLng(loc.getLatitude(), loc.getLongitude());
            if (myMarker == null) {
                MarkerOptions mo = new MarkerOptions();
                mo.title(user.getName().toString());
                mo.position(position);
                // Anchored at bottom centre so the tip of the pin sits on the position.
                mo.anchor(0.5f, 1.0f);
                Marker marker = fMapView.addMarker(mo);
                myMarker = new UserMarker(fVersion, marker);
                MapController.updateMarkerImage(myMarker, user, Model.getInstance()
                        .getCurrentGroup());
            } else {
                myMarker.setVersion(fVersion);
                Marker marker = myMarker.getMarker();
                marker.setTitle(user.getName().toString());
                marker.setPosition(position);
            }
        }
    }

    private void setBottomLayer() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating against the map container with attachToRoot false yields RelativeLayout params
        // from that parent without attaching the view yet, so the ABOVE rule can be added before
        // addView.
        ViewGroup container =
                (ViewGroup) inflater.inflate(R.layout.place_bottom_guide_text,
                        (ViewGroup) findViewById(R.id.map_container), false);

        TextView textView = (TextView) container.findViewById(R.id.text_view);
        textView.setText(R.string.set_np_rad);

        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) container.getLayoutParams();
        params.addRule(RelativeLayout.ABOVE, R.id.next_button_container);
        container.setLayoutParams(params);
        ((ViewGroup) findViewById(R.id.map_container)).addView(container);
    }

    /**
     * Frames a square around the place whose sides are twice the radius. Offsetting by radius
     * times √2 at bearings 225 and 45 reaches the south-west and north-east corners: with a radius
     * of 100 m the length is about 141.4 m, putting the first corner 100 m south and 100 m west of
     * the centre.
     */
    public void changeMap(Boolean animation) {

        LatLng position = new LatLng(fPlace.getLatitude(), fPlace.getLongitude());
        double radius = fPlace.getRadius();
        double length = Math.sqrt((radius * radius) + (radius * radius));

        LatLng min = SphericalUtil.computeOffset(position, length, 225);
        LatLng max = SphericalUtil.computeOffset(position, length, 45);
        LatLngBounds bounds = new LatLngBounds(min, max);

        if (animation) {
            // animateCamera returns before the camera finishes moving, so the circle is asked to
            // refresh after a delay.
            fMapView.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, Helper.dp(45)));
            fCircle.updateByDelayTimer();
        } else {
            fMapView.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, Helper.dp(45)));
        }
    }

    /**
     * True when another current place has exactly the same coordinates. The comparison is exact
     * double equality, so coordinates differing only in the last decimal count as distinct.
     */
    private boolean isDuplicatedLocation() {
        boolean duplicated = false;

        List<Place> currentPlaces = Model.getInstance().getCurrentPlaces();
        if (currentPlaces != null) {
            for (Place place : currentPlaces) {
                // skip the place that is being edited
                if (place.equals(fPlace)) {
                    continue;
                }

                if (place.getLatitude() == fPlace.getLatitude()
                        && place.getLongitude() == fPlace.getLongitude()) {
                    duplicated = true;
                    break;
                }
            }
        }
        return duplicated;
    }

    @Override
    protected void addEvent() {
        super.addEvent();


        this.findViewById(R.id.my_location_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The pin is refreshed even when no location is known; the place is moved and the
                // map reframed only when one is.
                updateMyPin();
                Location loc = Brown.getInstance().getLocation();
                if (loc != null) {
                    clearSearchText();
                    fPlace.setLatitude(loc.getLatitude());
                    fPlace.setLongitude(loc.getLongitude());
                    changeMap(true);
                }
            }
        });

        findViewById(R.id.next_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does nothing until the map has loaded and the circle exists.
                if (fCircle != null) {
                    if (isDuplicatedLocation()) {
                        Helper.toast(getString(R.string.pla_loc_dup));
                    } else {
                        // A search result opens the info window, so its text becomes the place
                        // name.
                        if (fCircle.isInfoWindowOpened()) {
                            fPlace.setName(fCircle.getInfoWindowText());
                        }
                        Helper.gaClick(R.string.ga_cat_newPlace, R.string.ga_lbl_next);
                        final Intent intent = new Intent();
                        intent.setClass(NewPlaceActivity.this, PlaceNameSettingActivity.class);
                        intent.putExtra("place", fPlace);
                        // Request code 20001 is matched in onActivityResult to relay the saved
                        // place id.
                        NewPlaceActivity.this.startActivityForResult(intent, 20001);
                    }
                }
            }
        });

        for (NewPlaceButton v : fButtonList) {
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final NewPlaceButton button = (NewPlaceButton) v;
                    int meter = button.getMeter();
                    Helper.gaClick(R.string.ga_cat_newPlace, button.getGALabel());
                    // Selection, radius, camera and circle are updated in this order so that
                    // changeMap frames the new radius.
                    selectButton(meter);
                    fPlace.setRadius(meter);
                    changeMap(true);
                    fCircle.updateCircle();
                    fCircle.setCircleText(button.getText());
                }
            });
        }


        fSearchText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPlace();
            }
        });

        fSearchText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes the keyboard's search action without starting a search; a search starts
                // from a tap on the field or on the search button.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    return true;
                }
                return false;
            }
        });

        fSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.gaClick(R.string.ga_cat_newPlace, R.string.ga_lbl_search);
                searchPlace();
            }
        });

        fClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.gaClick(R.string.ga_cat_newPlace, R.string.ga_lbl_clear);
                clearSearchText();
            }
        });
    }

    private void clearSearchText() {
        fSearchText.setText("");
        fClearButton.setVisibility(View.GONE);
        // fCircle must already exist; the handlers that reach this method are attached only after
        // the map loads.
        fCircle.closeInfoWindow();
    }

    private void searchPlace() {
        final Intent intent = new Intent();
        intent.setClass(NewPlaceActivity.this, SearchPlaceActivity.class);
        // The current camera centre is passed as the origin for the search.
        intent.putExtra("placeSearchText", fSearchText.getText().toString());

        intent.putExtra("placeSearchLat", fMapView.getCameraPosition().target.latitude);
        intent.putExtra("placeSearchLng", fMapView.getCameraPosition().target.longitude);

        NewPlaceActivity.this.startActivityForResult(intent, 20006);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 20006) {
            // Result code 20007 means a place was chosen; if coordinates are absent, the defaults
            // keep the current centre. Moving the camera then fires the camera listener, which
            // copies the new centre into fPlace.
            if (resultCode == 20007) {
                String text = data.getStringExtra("placeSearchText");
                fSearchText.setText(text);
                fClearButton.setVisibility(View.VISIBLE);

                fCircle.openInfoWindow(text);
                
                double lat = data.getDoubleExtra("placeSearchLat", fPlace.getLatitude());
                double lng = data.getDoubleExtra("placeSearchLng", fPlace.getLongitude());

                fMapView.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
            }
        } else if (requestCode == 20001) {
            // 200002 forwards the saved place id, or -1 if absent, with result 20005; 200003
            // closes without setting a result.
            if (resultCode == 200002) {
                final Intent intent = new Intent();
                intent.putExtra("placeId", data.getLongExtra("placeId", -1));
                setResult(20005, intent);
                finish();
            } else if (resultCode == 200003) {
                finish();
            }
        }
    }
}
