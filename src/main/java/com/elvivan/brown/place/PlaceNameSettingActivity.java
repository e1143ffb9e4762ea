/*
 * Lets the user name a place passed in as the "place" intent extra, showing it on a map with its
 * radius circle, marker and reverse-geocoded address. On confirm, the trimmed name is written into
 * the place and checked against the other loaded places' names, then sent to the server. A place
 * with an id is updated unless nothing meaningful changed; a place without one is created. The
 * result code tells the caller which path ran: 200003 for an update or no change, and 200002 with
 * a "placeId" extra for a creation. Server errors are turned into messages by handleException.
 */
package com.elvivan.brown.place;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.BrownException;
import com.elvivan.brown.util.EditTextOutSideClick;
import com.elvivan.brown.util.ErrorCode;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

import java.util.List;

public class PlaceNameSettingActivity extends BaseActivity {
    private HeaderView fHeaderView;
    private GoogleMap fMapView;
    private EditText fPlaceNameEdittext;

    private Place fPlace;
    private Circle fCircle;
    /**
     * Text placed in the name field when the incoming place has no name.
     */
    private String DEFAULT_NAME = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.place_new_name_setting_activity);
        // The place extra must be present, because setView and getAddress dereference fPlace
        // straight away.
        fPlace = (Place) getIntent().getSerializableExtra("place");
        setView();
        addEvent();
        getAddress();

        new EditTextOutSideClick(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Helper.gaScreen(R.string.ga_scr_placeName);
    }

    private void setView() {
        fHeaderView = (HeaderView) findViewById(R.id.header);
        // A non-null id means an existing place is being edited, so the header title is changed
        // for that case.
        if(fPlace.getPlaceId() != null){
            fHeaderView.getTitleText().setText(R.string.set_noti_epla);
        }

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        fMapView = mapFragment.getMap();
        // Overlays and camera moves wait until the map has loaded, because fitting the camera to
        // bounds needs a laid-out map.
        fMapView.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback(){
            public void onMapLoaded() {
                makeOverlays();
                moveToMap();
            }
        });
        fMapView.getUiSettings().setCompassEnabled(false);
        // Returning true consumes marker taps, so the map does not centre on the marker or open an
        // info window.
        fMapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        fPlaceNameEdittext = (EditText) findViewById(R.id.place_name_edittext);
        fPlaceNameEdittext.setText(fPlace.getName() == null ? DEFAULT_NAME : fPlace.getName());
        // Puts the cursor at the end of any prefilled name.
        fPlaceNameEdittext.setSelection(fPlaceNameEdittext.getText().length());
    }

    /**
     * 주소 가져오기. - 좌표를 이용해서 주소를 가져옴.
     */
    public void getAddress() {
        // A null address leaves the label as it is, and a failure only shows a toast, so the
        // screen stays usable without an address.
        Helper.reverseGeocoding( fPlace.getLongitude(), fPlace.getLatitude(), new AsyncListener<String>(){
            public void onResult(String address) {
                if (address != null) {
                    ((TextView) findViewById(R.id.address)).setText(address);
                }
            }
            public void onError(Exception e) {
                Helper.toast(getString(R.string.com_msg_locfail));
            }
        });
    }

    public void makeOverlays(){ // 오버레이를 만들기(장소 마커 및 반경 동그라미).
        int color = this.getResources().getColor(R.color.place_purple_15);
        CircleOptions circleOptions = new CircleOptions().center(new LatLng( fPlace.getLatitude(), fPlace.getLongitude())).radius(fPlace.getRadius())
                .strokeColor(this.getResources().getColor(R.color.c_place_circle_border)).strokeWidth(2).fillColor(color);
        fCircle = fMapView.addCircle(circleOptions);
        fCircle.setRadius(fPlace.getRadius());
        LatLng position = new LatLng( fPlace.getLatitude(),  fPlace.getLongitude());
        // Anchor (0.5, 1) puts the bottom centre of the pin image on the place's coordinate.
        fMapView.addMarker(new MarkerOptions().position(position).anchor(0.5f, 1f).icon(BitmapDescriptorFactory.fromResource(R.drawable.wru_place_ic_picker)));
    }

    public void moveToMap() { // 지도영역을 지정한 범위로 이동해주기.
        LatLng center = new LatLng( fPlace.getLatitude(),  fPlace.getLongitude());
        double radius = fPlace.getRadius();
        // Offsetting by radius·√2 toward 225° and 45° reaches the south-west and north-east
        // corners of the square around the circle. For example, a 100 m radius gives 141.4 m each
        // way, so the bounds span about 200 m by 200 m and the whole circle fits, with 15 dp
        // padding.
        double distance = Math.sqrt( radius * radius + radius * radius ); // 빗변 길이
        LatLng southwest = SphericalUtil.computeOffset(center, distance, 225.0);
        LatLng northeast = SphericalUtil.computeOffset(center, distance, 45.0);

        LatLngBounds bounds = new LatLngBounds(southwest, northeast);
        fMapView.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, Helper.dp(15)));
    }

    /**
     * Compares fPlace's current name exactly (case-sensitive) with every place not equal to
     * fPlace. A place list not loaded yet holds no duplicate.
     */
    private boolean isDuplicatedName (){
        List<Place> currentPlaces = Model.getInstance().getCurrentPlaces();
        if (currentPlaces != null) {
            for( Place p : currentPlaces ){
                // 수정하려는 곳 외에 같은 이름을 가진 곳이 있는지
                if( p.equals(fPlace) == false && p.getName().toString().equals(fPlace.getName().toString()) ){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void addEvent() {
        super.addEvent();

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.gaClick(R.string.ga_cat_newPlaceName, R.string.ga_lbl_done);
                // The name is trimmed first, so input made only of spaces counts as empty and
                // triggers the alert.
                String name = fPlaceNameEdittext.getText().toString().trim();
                if (name.trim().length() == 0) {
                    Helper.alert(PlaceNameSettingActivity.this, getString(R.string.com_input_msg));
                } else {
                    // The name is stored before the duplicate check because isDuplicatedName reads
                    // it from fPlace. It therefore stays set even when the check fails.
                    fPlace.setName(name);
                    if( isDuplicatedName() ){
                        Helper.toast(getString(R.string.pla_name_dup));
                    }else{
                        requestApi();
                    }
                }
            }
        });

        findViewById(R.id.remove_text).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Helper.gaClick(R.string.ga_cat_newPlaceName, R.string.ga_lbl_clear);
                fPlaceNameEdittext.setText("");
            }
        });
    }

    // 원래의 값과 변경하려는 값이 같은지
    private Boolean isChangedPlaceData(){
        // Returns false only when a loaded place equal to fPlace has the same radius, the same
        // name and a centre less than 10 m away. For example, a move of 8 m with nothing else
        // edited counts as unchanged. In every other case, including when no equal place is found,
        // it returns true.
        List<Place> currentPlaces = Model.getInstance().getCurrentPlaces();
        for( Place p : currentPlaces ){
            if( p.equals(fPlace) ) {
                fMapView.getProjection();
                LatLng l1 = new LatLng(p.getLatitude(), p.getLongitude());
                LatLng l2 = new LatLng(fPlace.getLatitude(), fPlace.getLongitude());
                double distance = SphericalUtil.computeDistanceBetween(l1, l2);
                if (p.getRadius() == fPlace.getRadius() && p.getName().toString().equals(fPlace.getName().toString()) && distance < 10.0) {
                    return false;
                }
            }
        }
        return true;
    }

    private void requestApi() {
        super.showProgressLayer();
        final Intent intent = new Intent();

        // 장소 업데이트
        if(fPlace.getPlaceId() != null){
            // With nothing to save, the server is not called. The result is still 200003, and
            // finishing is posted 100 ms later on the main thread.
            if (!isChangedPlaceData()) {
                // 변화 없음
                this.setResult(200003, intent);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaceNameSettingActivity.this.finish();
                    }
                }, 100L);
                return;
            }else {
                Task.updatePlace(fPlace, new AsyncListener<Place>(){
                    @Override
                    public void onResult(Place result) {
                        showProgressCompleteLayer();
                        // Refreshes the group's place list before finishing, so screens listening
                        // to the Model pick up the edited place.
                        Helper.BROWN.updateCurrentPlaces(Helper.MODEL.getCurrentGroupId());
                        setResult(200003, intent);
                        PlaceNameSettingActivity.this.finish();
                    }

                    @Override
                    public void onError(Exception exception) {
                        hideProgressLayer();
                        handleException(exception);
                    }
                });
                return;
            }
        }

        // 장소 만들기
        Task.createPlace(fPlace, new AsyncListener<Place>(){
            @Override
            public void onResult( Place result ) {
                showProgressCompleteLayer();
                // The server-assigned id goes back to the caller, which uses it to offer the
                // notification setup.
                intent.putExtra("placeId", result.getPlaceId());
                setResult(200002, intent);
                PlaceNameSettingActivity.this.finish();
            }
            @Override
            public void onError(Exception exception) {
                hideProgressLayer();
                handleException(exception);
            }
        });
    }

    private void handleException(Exception exception) {
        // Every BrownException first shows its own toast. A duplicate coordinate then adds a
        // second toast and closes the screen. A duplicate name or too many places shows an alert
        // and keeps the screen open for another try. Any other exception only shows a toast.
        if (exception instanceof BrownException) {
            BrownException e = (BrownException)exception;
            e.getCode();
            Helper.toast(exception);
            if (e.getCode() == ErrorCode.DUPLICATED_PLACE_COORDINATE.getCode()){
                Helper.toast(getString(R.string.pla_loc_dup));
                finish();
            }else {
                if (e.getCode() == ErrorCode.DUPLICATED_PLACE_NAME.getCode()) {
                    Helper.alert(this, getString(R.string.pla_name_dup));
                }
                if (e.getCode() == ErrorCode.PLACE_NUMBER_EXCEED.getCode()) {
                    Helper.alert(this, getString(R.string.pla_add_limit));
                }
            }
        } else {
            Helper.toast(exception);
        }
    }
}
