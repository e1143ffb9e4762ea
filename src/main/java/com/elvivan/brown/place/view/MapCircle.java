/*
 * Overlays a circle, a dotted radius line and a distance label on a map, so the circle matches a
 * place's radius at the current zoom, plus a text info window for a pin. addCircleToView must be
 * called first, after the map view has its size: it moves inflated children into the map's parent,
 * sizes the circle and wires map touch events. updateCircle measures the ground distance from the
 * map center to its right edge and scales the circle by radius divided by that distance. It
 * recomputes only when the zoom changed or when forced. Touch moves and releases start a short
 * polling loop so the circle follows the camera while it settles.
 */
package com.elvivan.brown.place.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.elvivan.brown.Brown;
import com.elvivan.brown.common.MySupportMapFragment;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

import java.util.ArrayList;
import java.util.List;

public class MapCircle {

    /**
     * No camera zoom is negative, so the first updateCircle call always recomputes.
     */
    private double lastUpdatedZoom = -1;


    private View fCircleView;
    private TextView fMeterText;

    // 구글맵 객체 (반지름 길이 구할 용도로 필요함)
    private GoogleMap fGoogleMap;
    private View fMapView;
    private Point fCenterPoint;
    private Point fRightEdgePoint;
    private Place fPlace;
    private HalfDottedView fCircleDottedLine;
    private View fPinInfowindow;
    private TextView fPinInfowindowText;

    public void addCircleToView(View mapView, GoogleMap map, MySupportMapFragment mapFragment, Place place) {
        fGoogleMap = map;
        fMapView = mapView;
        fPlace = place;

        Context context = Brown.getInstance().getApplication();
        ViewGroup container = (ViewGroup) mapView.getParent();

        ViewGroup circleContainer = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.place_circle, container, false);

        // 동적으로 자식뷰를 붙임
        int size = circleContainer.getChildCount();
        List<View> vlist = new ArrayList<View>();
        // The children are copied out first because removing them changes the child indexes.
        for (int i = 0; i < size; i++) {
            vlist.add(circleContainer.getChildAt(i));
        }
        // A view can have only one parent, so the children must be detached before they are added
        // to the map's container.
        circleContainer.removeAllViews();
        for (int i = 0; i < size; i++) {
            container.addView(vlist.get(i));
        }

        fCircleView = container.findViewById(R.id.circle);
        // 이미지뷰의 너비와 높이는 모두 mapView 의 너비로 정함
        ViewGroup.LayoutParams layoutParams = fCircleView.getLayoutParams();
        // Width and height both equal the map width, so at scale 1 the circle's diameter spans the
        // map width, matching the half-width distance used in updateCircle.
        layoutParams.width = mapView.getWidth();
        layoutParams.height = mapView.getWidth();
        fCircleView.setLayoutParams(layoutParams);

        fMeterText = (TextView) container.findViewById(R.id.circle_meter_text);
        fCircleDottedLine = (HalfDottedView) container.findViewById(R.id.circle_dotted_line);
        addEvent(mapFragment);
        updateCircle();
        // The label's width is 0 until layout, so one forced update after the first layout places
        // it correctly; the listener removes itself so it runs once.
        fMeterText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                fMeterText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updateCircle(true);
            }
        });

        // The info window methods use these views, so they work only after addCircleToView.
        fPinInfowindow = container.findViewById(R.id.pinInfowindow);
        fPinInfowindowText = (TextView) container.findViewById(R.id.pinInfowindow_text);
    }

    private void addEvent(MySupportMapFragment mapFragment) {
        mapFragment.addEventListener(new MySupportMapFragment.MySupportMapFragmentListener() {

            @Override
            public void onMapTouchDown(MotionEvent me) {
                updateCircle();
                // 인포 윈도우를 닫아준다.
                closeInfoWindow();
            }

            @Override
            public void onMapTouchUp(MotionEvent me) {
                // Resetting the counter lets the polling loop started below run its full length.
                count = 0;
                updateByDelayTimer();
            }

            @Override
            public void onMapTouchMove(MotionEvent me) {
                count = 0;
                updateByDelayTimer();
            }
        });
    }

    public void setScale(float scale) {
        fCircleView.setScaleX(scale);
        fCircleView.setScaleY(scale);
    }

    public void updateCircle() {
        updateCircle(false);
    }

    public Boolean isInfoWindowOpened() {
        return fPinInfowindow.getVisibility() == View.VISIBLE;
    }

    public String getInfoWindowText() {
        return fPinInfowindowText.getText().toString();
    }

    public void closeInfoWindow() {
        fPinInfowindow.setVisibility(View.GONE);
    }

    public void openInfoWindow(String text) {
        fPinInfowindow.setVisibility(View.VISIBLE);
        fPinInfowindowText.setText(text);
    }

    public void updateCircle(boolean force) {
        // Only zoom is compared, so panning at the same zoom skips the recomputation.
        if (force || lastUpdatedZoom != fGoogleMap.getCameraPosition().zoom) {
            View v = fMapView;
            // Both points come from the map size at the first call and are reused afterwards.
            if (fCenterPoint == null) {
                fCenterPoint = new Point(v.getWidth() / 2, v.getHeight() / 2);
                fRightEdgePoint = new Point(v.getWidth(), v.getHeight() / 2);
            }
            LatLng l1 = fGoogleMap.getProjection().fromScreenLocation(fCenterPoint);
            LatLng l2 = fGoogleMap.getProjection().fromScreenLocation(fRightEdgePoint);
            double halfWidthDistance = Helper.getDistance(l1, l2);
            double realLength = fPlace.getRadius();

            // At scale 1 the circle's radius spans halfWidthDistance on the ground. If half the map
            // width is 500 m and the radius is 250 m, the scale is 0.5.
            setScale((float) (realLength / halfWidthDistance));

            // Half the map width in pixels times the same ratio: a 1080 px map with ratio 0.5
            // gives 540 × 0.5 = 270 px.
            float radiusPx = v.getWidth() / 2 * (float) (realLength / halfWidthDistance);

            fCircleDottedLine.setRadius(radiusPx);
            // Shifts the label right by half its width, plus the radius, plus 6 dp: with a 100 px
            // label, a 270 px radius and 12 px for 6 dp, that is 50 + 270 + 12 = 332 px.
            fMeterText.setTranslationX(fMeterText.getWidth() / 2 + radiusPx + Helper.dp(6));
            // 최종 업데이트 된 Zoom 값을 기록해 둔다.
            this.lastUpdatedZoom = fGoogleMap.getCameraPosition().zoom;
        }
    }

    public void setCircleText(String meter) {
        fMeterText.setText(meter);
    }

    /**
     * Counts polling steps. Every chain started by updateByDelayTimer increments this same
     * counter, so all chains stop together once it reaches 250.
     */
    private int count = 0;

    public void updateByDelayTimer() {
        count = 0;
        updateCircle();
        updateCircleByDelay();
    }

    public void updateCircleByDelay() {
        // Each step waits 5 ms, so one chain polls about 250 times, roughly 1.25 s plus handler
        // latency, and resetting count extends every running chain.
        if (count != 250) {
            count++;
            // The Handler binds to the calling thread's looper, here the one delivering the map
            // touch events.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    updateCircle();
                    updateCircleByDelay();
                }
            }, 5);
        }
    }
}
