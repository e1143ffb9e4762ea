/*
 * A reusable member row showing a user's photo, name, containing place, reverse-geocoded address,
 * low-battery icon and distance to the current user. setData works out whether the user shares
 * location for the given group, picks the place from the model's current places that the user is
 * inside, and starts an asynchronous address lookup only when needed. The last looked-up Location
 * is kept as the address view's tag, which both gates new lookups and lets late callbacks see
 * whether the row still shows that fix.
 */
package com.elvivan.brown.member.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.UserRoundImageView;
import com.elvivan.brown.model.Location;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.model.Status;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

import java.util.List;

public class MemberListCell extends LinearLayout {

	private Model MODEL = Model.getInstance();

	private UserRoundImageView fUserPhoto;
	private TextView fUserName;
	private TextView fUserAddress;
	private TextView fUserDistance;
	private TextView fPlaceName;
	private View fPlaceLayer;
	private ImageView fUserBattery;

	public MemberListCell(Context context) {
		super(context);
		initContentView();
	}

	public MemberListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContentView();
	}

	/**
	 * Both constructors call this, and the layout must supply every id looked up here.
	 */
	private void initContentView() {
		inflate(getContext(), R.layout.member_list_cell, this);
		fUserPhoto = (UserRoundImageView) findViewById(R.id.member_list_user_view);
		fUserName = (TextView) findViewById(R.id.user_name);
		fUserAddress = (TextView) findViewById(R.id.user_address);
		fUserDistance = (TextView) findViewById(R.id.user_distance);
		fUserBattery = (ImageView) findViewById(R.id.user_battery);
		fPlaceLayer = findViewById(R.id.member_place_layer);
		fPlaceName = (TextView) findViewById(R.id.place_name);
	}

	public UserRoundImageView getUserView() {
		return fUserPhoto;
	}

	/**
	 * A user with sharing disabled for groupId is handled as having no location. Every view is
	 * reset on each call because the cell is reused for other rows.
	 */
	public void setData(long groupId, User user) {
		Location location = null;
		boolean enabled = user.isEnabledForGroup(groupId);
		if (!enabled) {
			location = null;
		} else {
			location = user.getLocation();
		}

		// Hidden up front, so a reused row shows a place label only when this user is found inside
		// one.
		fPlaceLayer.setVisibility(View.GONE);
		if (location != null) {
			List<Place> placeList = MODEL.getCurrentPlaces();
			if (placeList != null) {
				// Starting at 0 means only places whose center distance minus radius is at most 0
				// count. Example: a place 50 away with radius 100 gives -50, and one 10 away with
				// radius 30 gives -20; -50 wins, and on a tie the later place wins.
				double minDistance = 0;
				Place containingPlace = null;
				for (Place place : placeList) {
					double lat = place.getLatitude();
					double lng = place.getLongitude();
					double radius = place.getRadius();

					double distance = Helper.getDistance(lat, lng, location.getLatitude(), location.getLongitude())
							- radius;
					// pick the place the user is inside of, deepest inside wins
					if (distance <= 0 && minDistance >= distance) {
						minDistance = distance;
						containingPlace = place;
					}
				}
				if (containingPlace != null) {
					fPlaceLayer.setVisibility(View.VISIBLE);
					fPlaceName.setText(containingPlace.getName());
				}
			}

			// Location does not override equals, so the tag checks here and in the callback
			// compare object identity.
			if (needToAskAddress(location, (Location) fUserAddress.getTag())) {
				fUserAddress.setTag(location);
				fUserAddress.setText(fUserAddress.getResources().getString(R.string.ld_msg));
				final Location capturedLocation = location;
				Helper.reverseGeocoding(location.getLongitude(), location.getLatitude(), new AsyncListener<String>() {
					@Override
					public void onResult(String address) {
						// The callback can arrive after the row was rebound to another user, and
						// writing only while the tag still holds this object keeps a stale address
						// off the row.
						if (capturedLocation.equals(fUserAddress.getTag())) {
							if (address != null) {
								fUserAddress.setText(address);
							} else {
								// Clearing the tag makes the next setData ask again instead of
								// keeping the empty text.
								fUserAddress.setText("");
								fUserAddress.setTag(null);
							}
						}
					}

					@Override
					public void onError(Exception e) {
						if (capturedLocation.equals(fUserAddress.getTag())) {
							// The loading message stays shown, but the cleared tag lets the next
							// bind retry.
							fUserAddress.setTag(null);
						}
					}
				});
			}
		} else {
			// location is null here, so the tag is cleared and the next non-null location always
			// triggers a lookup.
			fUserAddress.setTag(location);
			if (enabled) {
				fUserAddress.setText(Helper.BROWN.getApplication().getString(R.string.com_msg_locfail));
			} else {
				fUserAddress.setText(Helper.BROWN.getApplication().getString(R.string.ls_off));
			}
		}

		fUserPhoto.setUser(user, MODEL.getGroup(groupId));
		fUserName.setText(user.getName().toString());

		// MODEL must already hold a current user, since its location is read below.
		User currentUser = MODEL.getCurrentUser();

		// Show Low Battery
		if (enabled && user.isLowBattery()) {
			fUserBattery.setVisibility(View.VISIBLE);
		} else {
			fUserBattery.setVisibility(View.GONE);
		}

		// Show Distance from user
		Location currentUserLocation = currentUser.getLocation();

		// Sharing is checked for the current group here, not groupId, and both locations need a
		// positive time.
		Boolean isLocationValid = user.isEnabledForGroup(MODEL.getCurrentGroupId()) &&
				(currentUserLocation != null && location != null && currentUserLocation.isValidLocation() && location
						.isValidLocation());
		// No distance is shown on the current user's own row.
		if (isLocationValid && !currentUser.equals(user)) {

			double distance = Helper.getDistance(location, currentUserLocation);
			fUserDistance.setVisibility(View.VISIBLE);
			fUserDistance.setText(Helper.getFormattedDistance(distance));
		} else {
			fUserDistance.setVisibility(View.GONE);
		}

		// The Offline check runs last, so it overrides both enabled cases, the current user's own
		// row included.
		if (MODEL.getCurrentUser().equals(user)) {
			setViewEnable(true);
		}
		else if (isLocationValid) {
			setViewEnable(true);
		} else {
			setViewEnable(false);
		}

		if (user.getStatus() == Status.Offline) {
			setViewEnable(false);
		}
	}

	private void setViewEnable(boolean enable) {
		if (enable) {
			fUserName.setTextAppearance(getContext(), R.style.text_mamberlist_name);
			fUserAddress.setTextAppearance(getContext(), R.style.text_mamberlist_add);
		} else {
			fUserName.setTextAppearance(getContext(), R.style.text_mamberlist_name_off);
			fUserAddress.setTextAppearance(getContext(), R.style.text_mamberlist_add_off);
		}
	}

	/**
	 * Applies the same rule as isLocationValid in setData to any user, against the current group
	 * and the current user's location.
	 */
	public boolean isValidLocation(User user) {
		Boolean isShareLocationUser = user.isEnabledForGroup(MODEL.getCurrentGroupId());
		Location currentUserLocation = MODEL.getCurrentUser().getLocation();
		Location location = user.getLocation();

		if (user.getStatus() == Status.Offline) {
		}

		return isShareLocationUser &&
				(currentUserLocation != null && location != null && currentUserLocation.isValidLocation() && location
						.isValidLocation());
	}

	// the address is looked up again only when the location moved more than 99 away from the last one
	private boolean needToAskAddress(Location newLocation, Location oldLocation) {
		// No earlier lookup has been kept on this view, so one is needed.
		if (oldLocation == null) {
			return true;
		}
		if (!newLocation.equals(oldLocation)) {
			return Helper.getDistance(newLocation, oldLocation) > 99;
		} else {
			return false;
		}
	}
}
