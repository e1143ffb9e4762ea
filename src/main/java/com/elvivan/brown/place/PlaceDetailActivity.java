/*
 * Shows one stored place in two tabs: a map with the place's circle and pin, and a settings tab
 * listing its alarms. onCreate reads the place id from the intent and closes at once if the model
 * has no such place; otherwise it builds the views, wires events, and starts two async loads, one
 * for the address banner and one for the alarms. Map drawing waits for the map-loaded callback,
 * and after that resume and model-change events redraw it. The alarm list is kept as the
 * ListView's tag and is edited in place. Edits raise fAlarmHasChanged, and updateAlarms sends the
 * whole list when the screen pauses or the user returns to the map tab.
 */
package com.elvivan.brown.place;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import com.elvivan.brown.Brown;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.model.Alarm;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.model.User;
import com.elvivan.brown.place.view.PlaceDetailListCell;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.ConfirmListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.ModelChangeListener;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

import java.util.List;

/**
 * Acts as the listener for each alarm cell's arrive and leave switches and, while resumed, for
 * model changes.
 */
public class PlaceDetailActivity extends BaseActivity implements PlaceDetailListCell.OnChangedListener, ModelChangeListener {

	public static final Model MODEL = Model.getInstance();
	private HeaderView fHeaderView;
	private ViewGroup fTabMap;

	private View fTabSetting;
	private ToggleButton fToggleButton;
	private View fTabMapLine;
	private View fTabSettingLine;

	private Circle fCircle;
	private Marker fMarker;

	/**
	 * Set by the master switch and by every arrive or leave callback; updateAlarms sends nothing
	 * unless it is true.
	 */
	protected boolean fAlarmHasChanged;
	private ListView fListView;

	private long fPlaceId;
	/**
	 * The first onStart is skipped because toggleTab in onCreate has already reported a screen;
	 * later starts, such as returning from another activity, report whichever tab is visible.
	 */
	private boolean fGaOnStarted = false;
	private GoogleMap fMapView;
	/**
	 * Set only by the map-loaded callback; camera moves before then are skipped because
	 * bounds-based camera updates need a map that has been laid out.
	 */
	private boolean fMapLoaded;

	/**
	 * Stored as true once the user taps the coach overlay away, so the overlay appears only on the
	 * first visit.
	 */
	private String MAP_DETAIL_COACH_PREF_KEY = "MAP_DETAIL_COACH_PREF_KEY";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra gives -1; if no place matches, finish() runs before setContentView, so
		// no view field is ever assigned.
		fPlaceId = getIntent().getLongExtra("placeId", -1);
		Place place = Helper.MODEL.getPlace(fPlaceId);
		if (place == null) {
			finish();
		} else {
			setContentView(R.layout.place_detail_activity);

			setView();
			addEvent();
			addAddress();
			loadAlarms();

			boolean isOpenPlaceAlarm = getIntent().getBooleanExtra("placeOpenAlarmTab", false);
			if (isOpenPlaceAlarm) {
				// Open the alarm tab directly
				toggleTab(false);
			} else {
				toggleTab(true);
			}

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (fGaOnStarted) {
			if (fTabMap.getVisibility() == View.VISIBLE) {
				Helper.gaScreen(R.string.ga_scr_pde_map);
			} else {
				Helper.gaScreen(R.string.ga_scr_pde_notify);
			}
		}
		fGaOnStarted = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener is registered only while resumed, so changes made while paused are caught
		// by the updatePlace call below once the map is ready.
		Helper.MODEL.addListener(this);
		if (fMapLoaded) {
			updatePlace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		Helper.MODEL.removeListener(this);
		// Sends any pending alarm edits whenever the screen leaves the foreground.
		updateAlarms();
	}

	private void loadAlarms() {
		Place place = Helper.MODEL.getPlace(fPlaceId);
		if (place != null) {
			// The result array holds the master switch state at index 0 and the alarm list at
			// index 1; on failure the error is shown and the map tab is brought back.
			Task.getAlarms(place.getGroupId(), place.getPlaceId(), new AsyncListener<Object[]>() {
				@Override
				public void onResult(Object[] result) {
					boolean hasActiveAlarm = (Boolean) result[0];
					List<Alarm> alarms = (List<Alarm>) result[1];
					initAlarms(hasActiveAlarm, alarms);
				}

				@Override
				public void onError(Exception exception) {
					Helper.toast(exception, 88);
					toggleTab(true);
				}

			});
		}
	}

	/**
	 * Enabling the toggle also marks the alarms as loaded: toggleTab checks isEnabled to decide
	 * whether to reload them.
	 */
	public void initAlarms(boolean hasActiveAlarm, final List<Alarm> alarms) {
		fToggleButton.setEnabled(true);
		fToggleButton.setChecked(hasActiveAlarm);

		fListView = (ListView) findViewById(R.id.tab_setting_listview);
		fListView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return alarms.size();
			}

			@Override
			public Alarm getItem(int position) {
				return alarms.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell already has this activity as its listener, so only its data is
				// reset.
				PlaceDetailListCell cellView = (PlaceDetailListCell) convertView;
				Alarm alarm = alarms.get(position);
				if (cellView == null) {
					cellView = new PlaceDetailListCell(PlaceDetailActivity.this);
					cellView.setOnChangedListener(PlaceDetailActivity.this);
				}
				User user = MODEL.getUser(alarm.getUserId());
				cellView.setData(user, alarm);
				return cellView;
			}

		});
		// The same list object the adapter reads is stored here, so updateActiveFlags and
		// updateAlarms change and send exactly what the rows display.
		fListView.setTag(alarms);
	}

	private void addAddress() {
		Place place = Helper.MODEL.getPlace(fPlaceId);
		if (place != null) {
			Helper.reverseGeocoding(place.getLongitude(), place.getLatitude(), new AsyncListener<String>() {
				@Override
				public void onResult(String addr) {
					LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflating against fTabMap without attaching gives the banner RelativeLayout
					// params, which the cast below needs before it is pinned to the bottom of the
					// map overlay.
					ViewGroup vg = (ViewGroup) li.inflate(R.layout.place_bottom_guide_text, fTabMap, false);
					TextView v = (TextView) vg.findViewById(R.id.text_view);
					v.setText(addr);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vg.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					vg.setLayoutParams(params);
					RelativeLayout mapOverlayView = (RelativeLayout) findViewById(R.id.map_overlays);
					mapOverlayView.addView(vg);
				}

				@Override
				public void onError(Exception e) {
					Helper.toast(Helper.BROWN.getApplication().getString(R.string.com_msg_locfail), 88);
				}
			});

		}
	}

	private void setView() {
		fHeaderView = (HeaderView) findViewById(R.id.header);
		fTabMap = (ViewGroup) (findViewById(R.id.tab_map));
		fTabSetting = findViewById(R.id.tab_setting);
		fToggleButton = (ToggleButton) findViewById(R.id.all_alert_switch);
		// Stays disabled until initAlarms runs, so the master switch cannot act on an empty list.
		fToggleButton.setEnabled(false);
		fTabMapLine = findViewById(R.id.tab_map_underline);
		fTabSettingLine = findViewById(R.id.tab_setting_button_underline);

		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

		fMapView = mapFragment.getMap();
		fMapView.getUiSettings().setCompassEnabled(false);
		fMapView.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				fMapLoaded = true;
				updatePlace();
			}
		});

	}

	/**
	 * Creates the circle and marker on the first call and moves them on later calls, so repeated
	 * redraws never stack shapes on the map; the header title is refreshed each time too.
	 */
	private void updatePlace() {
		Place place = Helper.MODEL.getPlace(fPlaceId);
		if (place != null) {
			fHeaderView.getTitleText().setText(place.getName());
			LatLng position = new LatLng(place.getLatitude(), place.getLongitude());

			if (fCircle == null) {
				int color = getResources().getColor(R.color.place_purple_15);
				CircleOptions circleOptions = new CircleOptions().center(position).radius(place.getRadius())
						.strokeColor(getResources().getColor(R.color.c_place_circle_border)).strokeWidth(2f)
						.fillColor(color);
				fCircle = fMapView.addCircle(circleOptions);
			} else {
				fCircle.setCenter(position);
				fCircle.setRadius(place.getRadius());
			}

			if (fMarker == null) {
				// An anchor of (.5, 1) places the pin image's bottom centre on the coordinate.
				fMarker = fMapView.addMarker(new MarkerOptions().position(position).anchor(.5f, 1f).icon(BitmapDescriptorFactory.fromResource(R.drawable.wru_place_ic_picker)));
			} else {
				fMarker.setPosition(position);
			}

			fMapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					return true; // return true 해야 맵이 이동하지 않는다.
				}
			});
			moveCameraToPlace();
		}
	}

	/**
	 * Fits the circle by building the square around it. The corners lie r√2 from the centre at
	 * bearings 225 (southwest) and 45 (northeast). For example, r = 100 m gives a length of about
	 * 141.4 m; the corners are 100 m south and west, then 100 m north and east, giving a 200 m
	 * square with 20 dp of padding. The place is not null-checked here.
	 */
	private void moveCameraToPlace() {
		if (fMapLoaded) {
			Place place = Helper.MODEL.getPlace(fPlaceId);
			LatLng position = new LatLng(place.getLatitude(), place.getLongitude());
			double radius = place.getRadius();
			double length = Math.sqrt(radius * radius + radius * radius);
			LatLng min = SphericalUtil.computeOffset(position, length, 225);
			LatLng max = SphericalUtil.computeOffset(position, length, 45);
			LatLngBounds bounds = new LatLngBounds(min, max);
			fMapView.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, Helper.dp(20)));
		}
	}

	private void openMapCoachLayer() {
		SharedPreferences sp = Brown.getInstance().getPreference();
		boolean isOpenMapCoach = sp.getBoolean(MAP_DETAIL_COACH_PREF_KEY, false);
		if (!isOpenMapCoach) {
			View header = findViewById(R.id.header);
			// The overlay is added two levels above the header so that it covers the whole screen
			// content, not only the header bar.
			ViewGroup parent = (ViewGroup) header.getParent().getParent();
			final View coachView = getLayoutInflater().inflate(R.layout.place_detail_coach, null);

			parent.addView(coachView);
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int width = displaymetrics.widthPixels;

			View v = findViewById(R.id.place_coach_arrow);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
			// The arrow's right margin is a quarter of the screen width less 5 dp; on a 1080 px
			// wide screen that is 270 px minus dp(5).
			layoutParams.setMargins(0, 0, (width * 1 / 4) - Helper.dp(5), 0);
			v.setLayoutParams(layoutParams);

			coachView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences sp = Brown.getInstance().getPreference();
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean(MAP_DETAIL_COACH_PREF_KEY, true);
					// commit() writes the flag at once, so the overlay stays hidden even if the
					// process ends soon after.
					editor.commit();
					coachView.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Besides swapping visibility, each branch reports its own analytics screen. The map tab
	 * recenters the camera and may show the coach overlay, while the settings tab loads alarms
	 * only if they are not loaded yet.
	 */
	private void toggleTab(boolean mapTab) {
		if (mapTab) {
			Helper.gaScreen(R.string.ga_scr_pde_map);
			fTabMap.setVisibility(View.VISIBLE);
			fTabSetting.setVisibility(View.GONE);
			fTabMapLine.setVisibility(View.VISIBLE);
			fTabSettingLine.setVisibility(View.GONE);
			moveCameraToPlace();
			openMapCoachLayer();
		} else {
			Helper.gaScreen(R.string.ga_scr_pde_notify);
			// INVISIBLE rather than GONE keeps the map at its laid-out size while the settings tab
			// is showing.
			fTabMap.setVisibility(View.INVISIBLE);
			fTabSetting.setVisibility(View.VISIBLE);
			fTabMapLine.setVisibility(View.GONE);
			fTabSettingLine.setVisibility(View.VISIBLE);
			if (!fToggleButton.isEnabled()) {
				loadAlarms();
			}
		}
	}

	@Override
	protected void addEvent() {
		super.addEvent();
		fHeaderView.getRightButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.gaClick(R.string.ga_cat_placeDetail, R.string.ga_lbl_edit);
				Resources res = getResources();
				Helper.select(PlaceDetailActivity.this,
						new String[] { res.getString(R.string.pla_mod), res.getString(R.string.pla_del) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The indices follow the order of the two option strings: 0 edits
								// the place and 1 deletes it.
								switch (which) {
									case 0:
										Helper.gaClick(R.string.ga_cat_placeDetailEditDialog, R.string.ga_lbl_edit);

										moveToEditPlace();
										break;
									case 1:
										Helper.gaClick(R.string.ga_cat_placeDetailEditDialog, R.string.ga_lbl_delete);
										Helper.confirm(
												PlaceDetailActivity.this,
												getString(R.string.msg_pdel_confirm),
												new ConfirmListener() {

													@Override
													public void onConfirm() {
														Helper.gaClick(R.string.ga_cat_placeDetailEditDialog, R.string.ga_lbl_deleteConfirm);
														showProgressLayer();
														Task.deletePlace(fPlaceId, new AsyncListener<Boolean>() {
															@Override
															public void onResult(Boolean result) {
																Helper.toast(getString(R.string.pla_del_msg), 88);
																// The current group's places are refreshed before
																// closing, so the previous screen no longer lists
																// the deleted place.
																Helper.BROWN.updateCurrentPlaces(MODEL.getCurrentGroupId());
																finish();

																hideProgressLayer();
															}

															@Override
															public void onError(Exception exception) {
																hideProgressLayer();
																Helper.toast(exception, 88);
															}
														});
													}

													@Override
													public void onCancel() {
														Helper.gaClick(R.string.ga_cat_placeDetailEditDialog, R.string.ga_lbl_deleteCancel);
													}
												});
										break;
									default:
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Helper.gaClick(R.string.ga_cat_placeDetailEditDialog, R.string.ga_lbl_cancel);
							}
						});
			}
		});
		findViewById(R.id.tab_map_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.gaClick(R.string.ga_cat_placeDetail, R.string.ga_lbl_mapTab);
				// Alarm edits are flushed when leaving the settings tab, just as they are on
				// pause.
				updateAlarms();
				toggleTab(true);
			}
		});
		findViewById(R.id.tab_setting_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.gaClick(R.string.ga_cat_placeDetail, R.string.ga_lbl_notifyTab);
				toggleTab(false);
			}
		});
		fToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fToggleButton.isChecked()) {
					Helper.gaClick(R.string.ga_cat_placeDetailNotify, R.string.ga_lbl_allSwitchOn);
				} else {
					Helper.gaClick(R.string.ga_cat_placeDetailNotify, R.string.ga_lbl_allSwitchOff);
				}
				updateActiveFlags(fToggleButton.isChecked());
			}
		});
	}

	/**
	 * Sets every loaded alarm to the master switch state and redraws the rows so that each cell
	 * shows it. The toggle is enabled only after initAlarms, so fListView is set by the time this
	 * runs from the switch.
	 */
	protected void updateActiveFlags(boolean on) {
		fAlarmHasChanged = true;
		List<Alarm> alarms = (List<Alarm>) fListView.getTag();
		if (alarms != null) {
			for (Alarm alarm : alarms) {
				alarm.setActiveFlag(on);
			}
			BaseAdapter adapter = (BaseAdapter) fListView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void moveToEditPlace() {
		Place place = Helper.MODEL.getPlace(fPlaceId);
		if (place != null) {
			Intent intent = new Intent();
			intent.setClass(this, NewPlaceActivity.class);
			intent.putExtra("place", place);
			startActivity(intent);
		}
	}

	/**
	 * Sends the complete alarm list rather than only the rows that changed. A success result is
	 * ignored, and a failure only shows a toast.
	 */
	public void updateAlarms() {
		if (fAlarmHasChanged) {
			List<Alarm> alarms = (List<Alarm>) fListView.getTag();
			if (alarms != null) {
				Task.updateAlarms(alarms, new AsyncListener<Boolean>() {
					@Override
					public void onResult(Boolean result) {
						if (result) {
							// nop
						}
					}

					@Override
					public void onError(Exception exception) {
						Helper.toast(exception, 88);
					}

				});
			}
		}
	}

	@Override
	public void onModelChanged(Model model) {
		// Redraws only when the places changed, so other model updates leave the map untouched.
		if (model.hasPlacesChanged()) {
			updatePlace();
		}
	}

	@Override
	public void onArriveClick(boolean on) {
		if (on) {
			Helper.gaClick(R.string.ga_cat_placeDetailNotify, R.string.ga_lbl_arriveSwitchOn);
		} else {
			Helper.gaClick(R.string.ga_cat_placeDetailNotify, R.string.ga_lbl_arriveSwitchOff);
		}
		// Only marks the list dirty; the changed alarm goes to the server with the rest on the
		// next updateAlarms.
		fAlarmHasChanged = true;
	}

	@Override
	public void onLeaveClick(boolean on) {
		if (on) {
			Helper.gaClick(R.string.ga_cat_placeDetailNotify, R.string.ga_lbl_leaveSwitchOn);
		} else {
			Helper.gaClick(R.string.ga_cat_placeDetailNotify, R.string.ga_lbl_leaveSwitchOff);
		}
		// Same as the arrive switch: the change is logged and held until the next flush.
		fAlarmHasChanged = true;
	}
}
