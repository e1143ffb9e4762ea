/*
 * Shows the current user, group members and places as markers on a Google Map, keeps those markers
 * in step with the model, and runs a my-location mode that can be off, tracking or heading, driven
 * by two buttons, a compass view and the orientation sensor. Map wiring waits for the map-loaded
 * callback, which assigns fMapView and then calls addEvent, updateUser and addMapEvent; before
 * that, updateUser, moveToUser, selectUser and selectPlace return without acting. Each updateUser
 * pass stamps the markers it touches with a new version and removes the rest. Camera-change
 * handling is swapped among three listeners, and fUserTouchTime within 1000 ms tells a user
 * gesture from a programmatic animation. The host must forward onPause and onResume so the sensor
 * listener is released and the button state is restored.
 */
package com.elvivan.brown.main;

import static com.elvivan.brown.util.Helper.BROWN;
import static com.elvivan.brown.util.Helper.HANDLER;
import static com.elvivan.brown.util.Helper.MODEL;
import static com.elvivan.brown.util.Helper.dp;
import static com.elvivan.brown.util.Helper.gaClick;
import static com.elvivan.brown.util.Helper.getStatusDrawable;
import static com.elvivan.brown.util.Helper.handleLocationAlert;
import static com.elvivan.brown.util.Helper.loadUserStatusMarkerImage;
import static com.elvivan.brown.util.Helper.noti;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.MySupportMapFragment;
import com.elvivan.brown.common.MySupportMapFragment.MySupportMapFragmentListener;
import com.elvivan.brown.main.view.CompassView;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.Location;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.PlaceMarker;
import com.elvivan.brown.util.SquareImageLoader.OnImageLoadedListener;
import com.elvivan.brown.util.UserMarker;
import com.linecorp.inhouse.linewru.R;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MapController {
  
  /**
   * Selects which my-location button is visible and whether the orientation sensor and heading
   * camera listener run; updateMyLocationState applies it.
   */
  enum MyLocationState {
    NONE, TRACKING, HEADING
  }

  /**
   * Lower bound for fDefaultLevel in setToDefaultLevel, and the fixed zoom when exactly one friend
   * is framed.
   */
  private static final float DEFAULT_LEVEL = 16.5f;
  private BaseActivity fActivity;
  private GoogleMap fMapView;
  private CompassView fCompassView;
  /**
   * -2 means no update has run yet and -1 means "no group" was already handled; updateUser
   * compares it with the current group id to detect a change.
   */
  private long fLastGroupId = -2;
  private MyLocationState fMyLocationState = MyLocationState.NONE;
  private View fZoomToFriendsButton;
  /**
   * Keyed by user id; each UserMarker carries the version of the last updateUser pass that placed
   * it.
   */
  private Map<String, UserMarker> fUserMarkers = new HashMap<String, UserMarker>();
  private Map<Long, PlaceMarker> fPlaceMarkers = new HashMap<Long, PlaceMarker>();
  private SensorManager fSensorManager;
  private View fMyLocationButton;
  private View fMyLocationButtonOn;
  private View fMapContainer;
  /**
   * Post-incremented by updateUser, so the first pass uses version 0.
   */
  private int fVersion = 0;
  /**
   * Set by selectUser and cleared by gestures, map taps and zoomToShowAllFriends; while non-null,
   * each updateUser pass re-centres on that user.
   */
  private String fSelectedUserId = null;
  private TextView fZoomLevelHint;
  /**
   * Zoom used whenever the camera is centred on a marker; taken from the current zoom on marker
   * clicks and in setToDefaultLevel.
   */
  private float fDefaultLevel = DEFAULT_LEVEL;
  private MapControllerListener customListener;
  /**
   * After a programmatic animation ends or is cancelled, reinstalls the tracking listener, except
   * in HEADING where fHeadingChangeListener must stay in place.
   */
  private CancelableCallback fCancelableCallback = new CancelableCallback() {
    @Override
    public void onFinish() {
      if(fMyLocationState != MyLocationState.HEADING) {
        fMapView.setOnCameraChangeListener(fCameraChangeListener);
      }
    }

    @Override
    public void onCancel() {
      if(fMyLocationState != MyLocationState.HEADING) {
        fMapView.setOnCameraChangeListener(fCameraChangeListener);
      }
    }
  };
  /**
   * Heading mode: a camera change within 1000 ms of a touch is treated as a gesture and drops out
   * of location mode; any other change re-centres on the current user at fDefaultLevel with
   * bearing fHeading, keeping the tilt, so the camera keeps following the sensor as each animation
   * produces further camera changes.
   */
  private OnCameraChangeListener fHeadingChangeListener = new OnCameraChangeListener() {
    @Override
    public void onCameraChange(CameraPosition cp) {
      if(System.currentTimeMillis() - fUserTouchTime < 1000) {
        fZoomToFriendsButton.setSelected(false);
        fSelectedUserId = null;
        turnOffMyLocationTracking();
        hideInfoWindow();
      } else {
        // No marker exists when the current user has no valid location, so nothing is animated.
        UserMarker userMarker = fUserMarkers.get(Helper.MODEL.getCurrentUser().getUserId());
        
        if(null != userMarker) {
          CameraPosition newCP = new CameraPosition(userMarker.getMarker().getPosition(), fDefaultLevel, cp.tilt, fHeading);
          fMapView.animateCamera(CameraUpdateFactory.newCameraPosition(newCP));
        }
      }
    }
  };
  
  /**
   * Listener while not in heading mode: refreshes the hint and compass, treats a change within
   * 1000 ms of a touch as a gesture that clears selection and tracking, and handles the one-shot
   * fOpenInfoWindow request from updateUser.
   */
  private OnCameraChangeListener fCameraChangeListener = new OnCameraChangeListener() {
    @Override
    public void onCameraChange(CameraPosition cm) {
      updateDefaultView(cm);
      if(System.currentTimeMillis() - fUserTouchTime < 1000) {
        fZoomToFriendsButton.setSelected(false);
        fSelectedUserId = null;
        turnOffMyLocationTracking();
        hideInfoWindow();
      }
      if(fOpenInfoWindow) {
        User currentUser = Model.getInstance().getCurrentUser();
        if(null != currentUser) {
          UserMarker userMarker = fUserMarkers.get(currentUser.getUserId());
  
          if (userMarker != null) {
            Marker marker = userMarker.getMarker();
  
            if (marker != null) {
              VisibleRegion visibleRegion = fMapView.getProjection().getVisibleRegion();
              // The current user's info window opens only if the marker is inside the visible
              // region.
              if(visibleRegion != null && visibleRegion.latLngBounds.contains(marker.getPosition())) {
                setInfoWindow(marker);
              }
            }
          }
        }
        // Cleared whether or not the window opened, so the request is used once.
        fOpenInfoWindow = false;
      }
    }
  };
  private OnCameraChangeListener fDefaultListener = new OnCameraChangeListener() {
    @Override
    public void onCameraChange(CameraPosition cm) {
      updateDefaultView(cm);
    }
  };
  /**
   * Written by touch events; marker clicks, info-window clicks and startAutoHeading set it to 0 so
   * the camera moves that follow are not mistaken for gestures.
   */
  protected long fUserTouchTime;
  /**
   * Re-posts itself on each handler turn, copying camera tilt and bearing into the compass while
   * resetHeadingAndTilt animates; it stops only when updateDefaultView removes it.
   */
  protected Runnable fResetRunnable = new Runnable() {
    
    @Override
    public void run() {
      CameraPosition cm = fMapView.getCameraPosition();
      fCompassView.setHeading(cm.tilt, cm.bearing);
      HANDLER.post(fResetRunnable);
    }
  };
  private boolean fOpenInfoWindow = false;
  
  /**
   * Truncates the zoom to one decimal for the hint, e.g. 16.57 → 165 → 16.5; removing
   * fResetRunnable hands compass updates back to camera events.
   */
  protected void updateDefaultView(CameraPosition cm) {
    HANDLER.removeCallbacks(fResetRunnable);
    fZoomLevelHint.setText(String.valueOf((int)(cm.zoom * 10) / 10.0f));
    fCompassView.setHeading(cm.tilt, cm.bearing);
  }

  /**
   * Keeps one listener, replacing any earlier one; info-window clicks call it without a null
   * check.
   */
  public void addEventListener(MapControllerListener e) {
    customListener = e;
  }
  
  /**
   * The fragment's view and the activity's layout views must already exist, since initMap looks
   * them up immediately.
   */
  public MapController(BaseActivity activity, final MySupportMapFragment mapFragment) {
    this.fActivity = activity;
    this.fMapContainer = mapFragment.getView();
    
    this.fSensorManager = (SensorManager) fActivity.getSystemService(Context.SENSOR_SERVICE);
    initMap(mapFragment);
  }
  
  /**
   * Looks up and hides the hint and zoom-to-friends views now; listeners and markers wait for
   * onMapLoaded.
   */
  private void initMap(final MySupportMapFragment mapFragment) {
    fZoomLevelHint = (TextView) fActivity.findViewById(R.id.zoomLevelHint);
    fZoomLevelHint.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View v) {
        noti(true, "Test Group", "Test Push", MODEL.getCurrentGroupId(), 0);
      }
    });
    fZoomLevelHint.setVisibility(View.GONE);
    fCompassView = (CompassView) fActivity.findViewById(R.id.compassButton);
    fMyLocationButton = fActivity.findViewById(R.id.my_location_button);
    fMyLocationButtonOn = fActivity.findViewById(R.id.my_location_button_on);
    fZoomToFriendsButton = fActivity.findViewById(R.id.zoomToFriends);
    fZoomToFriendsButton.setVisibility(View.GONE);

    mapFragment.getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
      @Override
      public void onMapLoaded() {
        // Assigned first because addEvent and updateUser both dereference fMapView.
        fMapView = mapFragment.getMap();
        addEvent();
        updateUser(MODEL.getCurrentGroupUsers(), MODEL.getCurrentPlaces());
        fActivity.hideProgressLayer();

        addMapEvent(mapFragment);
      }
    });

  }

  /**
   * Records the time of every touch phase; a move also refreshes the hint and compass straight
   * from the camera.
   */
  private void addMapEvent(final MySupportMapFragment mapFragment) {
    mapFragment.addEventListener(new MySupportMapFragmentListener() {
      
      @Override
      public void onMapTouchMove(MotionEvent me) {
        fUserTouchTime = System.currentTimeMillis();
        updateDefaultView(fMapView.getCameraPosition());
      }
      
      @Override
      public void onMapTouchUp(MotionEvent me) {
        fUserTouchTime = System.currentTimeMillis();
      }
      
      @Override
      public void onMapTouchDown(MotionEvent me) {
        fUserTouchTime = System.currentTimeMillis();
      }
    });
  }
  
  /**
   * Hides both buttons, then shows the one for the state; HEADING marks the on-button selected and
   * starts the sensor, while the other states stop it.
   */
  protected void updateMyLocationState() {
    fMyLocationButtonOn.setVisibility(View.INVISIBLE);
    fMyLocationButton.setVisibility(View.INVISIBLE);
    switch(fMyLocationState) {
      case NONE:
        fMyLocationButton.setVisibility(View.VISIBLE);
        stopAutoHeading();
        break;
      case TRACKING:
        fMyLocationButtonOn.setVisibility(View.VISIBLE);
        fMyLocationButtonOn.setSelected(false);
        stopAutoHeading();
        break;
      case HEADING:
        fMyLocationButtonOn.setVisibility(View.VISIBLE);
        fMyLocationButtonOn.setSelected(true);
        startAutoHeading();
        break;
      default:
        break;
    }
  }

  /**
   * Resets to north-up only when the last touch was over 1000 ms ago, so a call made during a
   * gesture does not undo the user's rotation.
   */
  public void turnOffMyLocationTracking() {
    fMyLocationState = MyLocationState.NONE;
    updateMyLocationState();
    if(System.currentTimeMillis() - fUserTouchTime > 1000) {
      resetHeadingAndTilt();
    }
  }
  
  /**
   * The sensor is released even before the map loads; the listener swap needs fMapView.
   */
  protected void stopAutoHeading() {
    fSensorManager.unregisterListener(fSensorListener);
    if(fMapView != null) {
      fMapView.setOnCameraChangeListener(fDefaultListener);
    }
  }

  /**
   * Zeroing fUserTouchTime keeps the immediate listener call from being read as a gesture; that
   * call starts the heading camera before the first sensor event arrives.
   */
  protected void startAutoHeading() {
    if(fMapView != null) {
      fUserTouchTime = 0;
      fMapView.setOnCameraChangeListener(fHeadingChangeListener);
      fHeadingChangeListener.onCameraChange(fMapView.getCameraPosition());
    }
    fSensorManager.registerListener(fSensorListener, fSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
  }

  /**
   * Acts only in HEADING; rounds the azimuth in values[0] to whole degrees, e.g. 123.6 → 124, for
   * the next heading camera update and the compass.
   */
  SensorEventListener fSensorListener = new SensorEventListener() {
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
      if(fMyLocationState == MyLocationState.HEADING) {
        fHeading = Math.round(event.values[0]);
        fCompassView.setHeading(0, fHeading);
      }
    }
  };
  private float fHeading;
  
  /**
   * Runs once from onMapLoaded and wires all buttons and map listeners.
   */
  private void addEvent() {
    fCompassView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the compass leaves heading mode for tracking before resetting to north-up.
        if(fMyLocationState == MyLocationState.HEADING) {
          fMyLocationState = MyLocationState.TRACKING;
          updateMyLocationState();
        }
        gaClick(R.string.ga_cat_main, R.string.ga_lbl_compass);
        resetHeadingAndTilt();
      }
    });

    // Toggles TRACKING and HEADING only if handleLocationAlert returns true; NONE is ignored, and
    // in that state this button is hidden anyway.
    fMyLocationButtonOn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        boolean success = handleLocationAlert(fActivity);

        if (success) {
          switch (fMyLocationState) {
            case TRACKING:
              gaClick(R.string.ga_cat_main, R.string.ga_lbl_myDirection);
              fMyLocationState = MyLocationState.HEADING;
              updateMyLocationState();
              break;
            case HEADING:
              gaClick(R.string.ga_cat_main, R.string.ga_lbl_myLocation);
              fMyLocationState = MyLocationState.TRACKING;
              updateMyLocationState();
              break;
            default:
              break;
          }
        }
      }
    });
    fMyLocationButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        boolean success = handleLocationAlert(fActivity);
        
        if(success) {
          gaClick(R.string.ga_cat_main, R.string.ga_lbl_myLocation);
          fMyLocationState = MyLocationState.TRACKING;
          // The zoom is fixed before selectUser animates, so the user is shown at no less than
          // DEFAULT_LEVEL.
          setToDefaultLevel();
          // State is already TRACKING here, so selectUser skips its own update; the next line
          // applies it.
          selectUser(MODEL.getCurrentUser().getUserId(), true);
          updateMyLocationState();
        }
      }
    });
    fZoomToFriendsButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        gaClick(R.string.ga_cat_main, R.string.ga_lbl_zoomToAll);
        zoomToShowAllFriends();
        Helper.handleLocationAlert(fActivity);
      }
    });

    // User markers are checked first; a place id is looked up only when the marker belongs to no
    // user.
    fMapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
      @Override
      public void onInfoWindowClick(Marker marker) {
        gaClick(R.string.ga_cat_main, R.string.ga_lbl_markerInfoWindow);
        fUserTouchTime = 0;
        String userId = getUserIdFromMarker(marker);
        if (userId != null) {
          customListener.onOpenFriendLayer(userId);
        } else {
          Long placeId = getPlaceIdFromMarker(marker);
          if(placeId != null) {
            customListener.onOpenPlaceDetail(placeId);
          }
        }
      }
    });
    
    // Returning null from getInfoWindow keeps the default frame around getInfoContents; the
    // address line is hidden when the snippet is null or empty.
    fMapView.setInfoWindowAdapter(new InfoWindowAdapter() {
      @Override
      public View getInfoWindow(Marker arg0) {
        return null;
      }

      @Override
      public View getInfoContents(Marker marker) {
        LayoutInflater layoutInflater = (LayoutInflater) fActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.main_balloon, null);
        TextView userNameView = (TextView) v.findViewById(R.id.user_name);
        userNameView.setText(marker.getTitle());
        TextView addressView = (TextView) v.findViewById(R.id.user_address);
        addressView.setText(marker.getSnippet());
        if(marker.getSnippet() == null || marker.getSnippet().equals("")) {
          addressView.setVisibility(View.GONE);
        } else {
          addressView.setVisibility(View.VISIBLE);
        }
        
        return v;
      }
    });
    // Keeps the current zoom as fDefaultLevel so selecting a marker does not change zoom;
    // returning true suppresses the map's default marker-click handling.
    fMapView.setOnMarkerClickListener(new OnMarkerClickListener() {
      @Override
      public boolean onMarkerClick(Marker marker) {
        gaClick(R.string.ga_cat_main, R.string.ga_lbl_marker);
        fUserTouchTime = 0;
        fDefaultLevel = fMapView.getCameraPosition().zoom;
        String userId = getUserIdFromMarker(marker);
        if (userId != null) {
          selectUser(userId, true);
        }
        
        Long placeId = getPlaceIdFromMarker(marker);
        if(placeId != null) {
          selectPlace(placeId, true);
        }
        return true;
      }
    });
    fMapView.setOnCameraChangeListener(fCameraChangeListener);
    // A map tap clears the selection and info windows but leaves the location mode as it is.
    fMapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

      @Override
      public void onMapClick(LatLng arg0) {
        fZoomToFriendsButton.setSelected(false);
        fSelectedUserId = null;
        hideInfoWindow();
      }
    });
  }
  
  /**
   * Switches to the default listener so the reset animation is not read as a gesture, and starts
   * fResetRunnable to turn the compass along with it; target and zoom are kept.
   */
  protected void resetHeadingAndTilt() {
    if(fMapView != null) {
      fMapView.setOnCameraChangeListener(fDefaultListener);
      HANDLER.post(fResetRunnable);
      CameraPosition cp = fMapView.getCameraPosition();
      fMapView.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(cp.target, cp.zoom, 0, 0)));
    }
  }

  /**
   * The current user is always placed; other users and places only while a non-expired group is
   * selected. Anything not stamped with this pass's version is then removed, and the camera
   * follows the first matching case in priority order.
   */
  public void updateUser(List<User> groupUser, List<Place> places) {
    // E.g. fVersion 3 gives version 3 and leaves the field at 4.
    int version = fVersion++;
    
    if (fMapView != null) {
      User currentUser = MODEL.getCurrentUser();
      Group currentGroup = MODEL.getCurrentGroup();

      setUserMarker(currentUser, currentGroup, version, true);
      if(currentGroup != null && !currentGroup.hasExpired()) {
        for (User user : groupUser) {
          // The current user was already placed with isVisible true.
          if (!user.equals(currentUser)) {
            setUserMarker(user, currentGroup, version, false);
          }
        }
        if (places != null) {
          for (Place place : places) {
            setPlaceMarker(place, version);
          }
        }
      }

      // Markers for users who left, lost a valid location or are no longer enabled were not
      // stamped, so they are removed from the map and the map entry.
      Iterator<Entry<String, UserMarker>> iter = fUserMarkers.entrySet().iterator();
      
      while(iter.hasNext()) {
        Entry<String, UserMarker> e = iter.next();
        UserMarker um = e.getValue();
        
        if(um.getVersion() != version) {
          um.getMarker().remove();
          iter.remove();
        }
      }
      
      Iterator<Entry<Long, PlaceMarker>> pIter = fPlaceMarkers.entrySet().iterator();
      
      while(pIter.hasNext()) {
        Entry<Long, PlaceMarker> e = pIter.next();
        PlaceMarker placeMarker = e.getValue();
        
        if(placeMarker.getVersion() != version) {
          placeMarker.getMarker().remove();
          pIter.remove();
        }
      }
      
      // E.g. fLastGroupId -2 with no group gives groupNotSelected; once set to -1, later updates
      // with no group give neither flag.
      boolean groupChanged = currentGroup != null && fLastGroupId != currentGroup.getGroupId().longValue();
      boolean groupNotSelected = fLastGroupId != -1 && currentGroup == null;
      
      if(currentGroup == null) {
        fZoomToFriendsButton.setVisibility(View.GONE);
      } else {
        fZoomToFriendsButton.setVisibility(View.VISIBLE);
      }
      
      if(groupNotSelected) {
        fLastGroupId = -1;
        fZoomToFriendsButton.setSelected(false);
        turnOffMyLocationTracking();
        // Requires the model to have a current user.
        moveToUser(currentUser.getUserId());
        // Read by the next fCameraChangeListener call, once fCancelableCallback has reinstalled
        // it.
        fOpenInfoWindow = true;
      } else if(groupChanged) {
        fLastGroupId = currentGroup.getGroupId();
        zoomToShowAllFriends();
      } else if(fSelectedUserId != null) {
        selectUser(fSelectedUserId, false);
      } else if(fZoomToFriendsButton.isSelected()) {
        zoomToShowAllFriends();
      }
    }
  }

  /**
   * Linear scan of the place markers; returns null when the marker is not a place.
   */
  private Long getPlaceIdFromMarker(Marker marker) {
    for(Entry<Long, PlaceMarker> e : fPlaceMarkers.entrySet()) {
      PlaceMarker placeMarker = e.getValue();
      
      if(placeMarker.getMarker().equals(marker)) {
        return e.getKey();
      }
    }
    return null;
  }

  private String getUserIdFromMarker(Marker marker) {
    for(Entry<String, UserMarker> e : fUserMarkers.entrySet()) {
      UserMarker um = e.getValue();
      
      if(um.getMarker().equals(marker)) {
        return e.getKey();
      }
    }
    return null;
  }
  
  /**
   * Helper.transform takes longitude then latitude, and its result is read as [longitude,
   * latitude]; an existing marker is reused and moved instead of being re-added, and the 0.5/1.0
   * anchor pins the icon's bottom centre.
   */
  private void setPlaceMarker(Place place, int version) {
    if(place != null) {
      PlaceMarker placeMarker = fPlaceMarkers.get(place.getPlaceId());
      
      double[] coord = Helper.transform(place.getLongitude(), place.getLatitude());

      LatLng position = new LatLng(coord[1], coord[0]);

      if (placeMarker == null) {
        MarkerOptions mo = new MarkerOptions();
        mo.title(place.getName());
        mo.position(position);
        mo.anchor(0.5f, 1.0f);
        mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.wru_place_ic_picker));
        
        Marker marker = fMapView.addMarker(mo);
        placeMarker = new PlaceMarker(version, marker);
      } else {
        placeMarker.setVersion(version);

        Marker marker = placeMarker.getMarker();
        marker.setTitle(place.getName());
        marker.setPosition(position);
      }
      fPlaceMarkers.put(place.getPlaceId(), placeMarker);
    }
  }

  /**
   * A marker is made only for a valid location; a user skipped here stays unstamped and is swept
   * by updateUser.
   */
  private void setUserMarker(User user, Group currentGroup, int version, boolean isVisible) {
    if(isVisible || (currentGroup == null) || user.isEnabledForGroup(currentGroup.getGroupId())) {
      Location loc = user.getLocation();
      
      if (loc != null && loc.isValidLocation()) {
        UserMarker userMarker = fUserMarkers.get(user.getUserId());
        
        double[] coord = Helper.transform(loc.getLongitude(), loc.getLatitude());

        LatLng position = new LatLng(coord[1], coord[0]);

        if (userMarker == null) {
          MarkerOptions mo = new MarkerOptions();
          mo.title(user.getName().toString());
          mo.position(position);
          mo.anchor(0.5f, 1.0f);
          
          Marker marker = fMapView.addMarker(mo);
          userMarker = new UserMarker(version, marker);
        } else {
          userMarker.setVersion(version);

          Marker marker = userMarker.getMarker();
          marker.setTitle(user.getName().toString());
          marker.setPosition(position);
        }
        fUserMarkers.put(user.getUserId(), userMarker);
        updateMarkerImage(userMarker, user, currentGroup);
      }
    }
  }
  
  /**
   * Starts a new icon load only when needToUpdateImage reports a change; the URL and status are
   * stored before the load, and onError clears them. The address is refreshed only while the info
   * window is open and the location changed.
   */
  public static void updateMarkerImage(final UserMarker userMarker, final User user, Group currentGroup) {
    int status = getStatusDrawable(user, currentGroup);
    
    if(userMarker.needToUpdateImage(user.getImageUrl(), status)) {
      userMarker.setStatusDrawable(status); 
      userMarker.setImageUrl(user.getImageUrl());
      
      if(userMarker.getImageUrl() != null) {
        OnImageLoadedListener listener = new OnImageLoadedListener() {
          
          @Override
          public void onImageLoaded(URI uri, Bitmap bitmap) {
            if (userMarker != null) {
              try {
                Marker marker = userMarker.getMarker();
                // Recorded before setIcon so an open info window can be reopened afterwards.
                boolean shown = marker.isInfoWindowShown();
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                
                if(shown) {
                  marker.showInfoWindow();
                }
              } catch(Exception e) {
                Log.e("BROWN", "marker image error!", e);
              }
            }
          }

          @Override
          public void onError(URI uri, Throwable t) {
            // failed.
            userMarker.setStatusDrawable(0); 
            userMarker.setImageUrl(null);
          }
        };
        loadUserStatusMarkerImage(user, currentGroup, listener);
      }
    }
    Marker marker = userMarker.getMarker();
    boolean shown = marker.isInfoWindowShown();
    
    if(shown && userMarker.needToUpdateAddress(user.getLocation())) {
      userMarker.setLocation(user.getLocation());
      updateAddress(userMarker.getMarker());
    }
  }

  /**
   * The geocoded address is applied only if the window is still open when the result arrives;
   * errors are ignored.
   */
  public static void updateAddress(final Marker marker) {
    Helper.reverseGeocodingTrim(marker.getPosition().longitude, marker.getPosition().latitude, new AsyncListener<String>() {

      @Override
      public void onResult(String address) {
        boolean shown = marker.isInfoWindowShown();
        if(shown) {
          marker.setSnippet(address);
          marker.showInfoWindow();
        }
      }

      @Override
      public void onError(Exception e) {
      }
    });
  }

  /**
   * Shows the window at once with the current snippet, then shows it again with the geocoded
   * address, or toasts a failure message.
   */
  private void setInfoWindow(final Marker marker) {
    marker.showInfoWindow();
    
    Helper.reverseGeocodingTrim(marker.getPosition().longitude, marker.getPosition().latitude, new AsyncListener<String>() {

      @Override
      public void onResult(String address) {
        marker.setSnippet(address);
        // Shown again so the window re-renders with the new snippet.
        marker.showInfoWindow();
      }

      @Override
      public void onError(Exception e) {
        Helper.toast(Helper.BROWN.getApplication().getString(R.string.com_msg_locfail), 88.0f);
      }
    });
  }

  /**
   * Centres on the user at fDefaultLevel with zero tilt and bearing, without touching selection,
   * location mode or info windows.
   */
  public void moveToUser(String userId) {
    if(fMapView != null) {
      User user = Helper.MODEL.getUser(userId);

      if (user != null) {
        UserMarker userMarker = fUserMarkers.get(userId);
        
        if(userMarker != null) {
          fMapView.setOnCameraChangeListener(fDefaultListener);
          fMapView.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(userMarker.getMarker().getPosition(), fDefaultLevel, 0, 0)), fCancelableCallback);
        }
      }
    }
  }
  
  /**
   * Selecting the current user enters TRACKING from NONE, and selecting anyone else leaves
   * location mode. Returns true only when the map is loaded, the user and marker exist and the
   * location is non-null.
   */
  public boolean selectUser(String userId, boolean showInfoWindow) {
    boolean result = false;
    if(fMapView != null) {
      fZoomToFriendsButton.setSelected(false);
      fSelectedUserId = userId;
      if(Helper.MODEL.getCurrentUser().getUserId().equals(userId)) {
        Helper.handleLocationAlert(fActivity);
        if(fMyLocationState == MyLocationState.NONE) {
          fMyLocationState = MyLocationState.TRACKING;
          updateMyLocationState();
        }
      } else {
        turnOffMyLocationTracking();
      }
      if(fSelectedUserId == null) {
        hideInfoWindow();
      } else {
        Helper.BROWN.requestLocationUpdate();
      }
      User user = Helper.MODEL.getUser(userId);
  
      if (user != null) {
        UserMarker userMarker = fUserMarkers.get(userId);
        
        if(userMarker != null) {
          if(showInfoWindow) {
            setInfoWindow(userMarker.getMarker());
            userMarker.setLocation(user.getLocation());
          }
          Location loc = user.getLocation();
          
          if(loc != null) {
            // In HEADING the heading listener already keeps the camera on the current user.
            if(fMyLocationState != MyLocationState.HEADING) {
              fMapView.setOnCameraChangeListener(fDefaultListener);
              fMapView.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(userMarker.getMarker().getPosition(), fDefaultLevel, 0, 0)), fCancelableCallback);
            }
            result = true;
          }
        }
      }
    }
    return result;
  }

  /**
   * Centres on a place without changing fSelectedUserId or location mode; returns false when the
   * map is not loaded or the id has no marker.
   */
  public boolean selectPlace(Long placeId, boolean showInfoWindow) {
    boolean result = false;
    
    if(fMapView != null) {
      PlaceMarker placeMarker = fPlaceMarkers.get(placeId);
      if(placeMarker != null) {
        if(showInfoWindow) {
          setInfoWindow(placeMarker.getMarker());
        }
        fMapView.setOnCameraChangeListener(fDefaultListener);
        fMapView.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(placeMarker.getMarker().getPosition(), fDefaultLevel, 0, 0)), fCancelableCallback);
        result = true;
      }
    }
    return result;
  }
  
  /**
   * Closes the info window of every user and place marker.
   */
  private void hideInfoWindow() {
    Iterator<Entry<String, UserMarker>> iter = fUserMarkers.entrySet().iterator();
    
    while(iter.hasNext()) {
      Entry<String, UserMarker> e = iter.next();
      e.getValue().getMarker().hideInfoWindow();
    }
    
    Iterator<Entry<Long, PlaceMarker>> iterPlace = fPlaceMarkers.entrySet().iterator();
    
    while(iterPlace.hasNext()) {
      Entry<Long, PlaceMarker> e = iterPlace.next();
      e.getValue().getMarker().hideInfoWindow();
    }
  }

  /**
   * Marking the button selected makes later updateUser passes frame the group again. Only enabled
   * users with a valid location and a marker are counted.
   */
  private void zoomToShowAllFriends() {
    fZoomToFriendsButton.setSelected(true);
    BROWN.requestLocationUpdate();
    fSelectedUserId = null;
    turnOffMyLocationTracking();
    hideInfoWindow();

    LatLngBounds.Builder builder = LatLngBounds.builder();
    long currentGroupId = MODEL.getCurrentGroupId();
    int count = 0;
    
    for (User user : MODEL.getCurrentGroupUsers()) {
      UserMarker um = fUserMarkers.get(user.getUserId());
      Location loc = user.getLocation();
      
      if (loc != null && um != null && user.isEnabledForGroup(currentGroupId) && loc.isValidLocation()) {
        builder.include(um.getMarker().getPosition());
        count++;
      }
    }
    // A single point gives a zero-size bounds, so the camera centres on it at DEFAULT_LEVEL
    // instead.
    if(count == 1) {
      LatLngBounds bounds = builder.build();
      fMapView.setOnCameraChangeListener(fDefaultListener);
      fMapView.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(bounds.getCenter(), DEFAULT_LEVEL, 0, 0)), fCancelableCallback);
    } else if(count > 1){
      LatLngBounds bounds = builder.build();
      
      int padding = dp(75.0f);
      double metersPerPixelAtZoom0 = 156543.03392;

      int maxLevel = 18;
      boolean tooSmall = false;
      LatLng center = bounds.getCenter();
      // meters per pixel at maxLevel
      double mpp = metersPerPixelAtZoom0 * Math.cos(bounds.getCenter().latitude * Math.PI/180) / Math.pow(2, maxLevel);

      // The padded view width in metres at maxLevel. For example, a 1080 px width with 225 px
      // padding gives 1080 - 450 = 630 px, and 630 × 0.597 ≈ 376 m.
      double lengthW = (fMapContainer.getWidth() - padding * 2) * mpp;
      // Twice the distance from the centre to the east edge at the centre's latitude, which is the
      // full east-west span of the bounds in metres.
      double boundLengthW = SphericalUtil.computeDistanceBetween(center, new LatLng(center.latitude, bounds.northeast.longitude)) * 2;
      
      double lengthH = (fMapContainer.getHeight() - padding * 2) * mpp;
      double boundLengthH = SphericalUtil.computeDistanceBetween(center, new LatLng(bounds.northeast.latitude, center.longitude)) * 2;
      
      // If both spans fit the padded view at maxLevel, newLatLngBounds would pick a zoom above
      // maxLevel, so the camera is capped there.
      if(boundLengthW < lengthW && boundLengthH < lengthH) {
        tooSmall = true;
      }
      fMapView.setOnCameraChangeListener(fDefaultListener);
      
      if(tooSmall) {
        fMapView.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(bounds.getCenter(), maxLevel, 0, 0)), fCancelableCallback);
      } else {
        // newLatLngBounds with padding uses the map's laid-out size.
        fMapView.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding), fCancelableCallback);
      }
    }
  }

  /**
   * Needs fMapView to be set; e.g. zoom 14 gives 16.5, while zoom 18 stays 18.
   */
  public void setToDefaultLevel() {
    fDefaultLevel = fMapView.getCameraPosition().zoom;
    
    if(fDefaultLevel < DEFAULT_LEVEL) {
      fDefaultLevel = DEFAULT_LEVEL;
    }
  }
  
  /**
   * Releases the sensor listener while the screen is paused.
   */
  public void onPause() {
    stopAutoHeading();
  }

  /**
   * Reapplies the state, which registers the sensor again if it is HEADING.
   */
  public void onResume() {
    updateMyLocationState();
  }

  /**
   * Receives info-window clicks: a user id opens the friend layer and a place id opens the place
   * detail.
   */
  public static interface MapControllerListener {
    void onOpenPlaceDetail(Long id);

    void onOpenFriendLayer(String userId);
  }
}
