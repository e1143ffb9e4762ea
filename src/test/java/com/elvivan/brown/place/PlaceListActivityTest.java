/*
 * Covers the place list and the two-step add flow: the grid with its add cell, the map screen
 * where a radius chip and the centre pick the spot, and the name screen that creates the place on
 * the server. open() and returnResult() carry each screen's intent and result between activities.
 * The tests check what the app stops locally, such as an empty or duplicate name, a taken spot or
 * a full list, and what only the server refuses, by adding places as bob behind the app's back
 * with serverPlace. nameScreen opens the name step directly with a prepared place.
 */
package com.elvivan.brown.place;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.elvivan.brown.Brown;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.util.Helper;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.linecorp.inhouse.linewru.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaceListActivityTest extends PlaceTestBase {
	/** No places shows the empty view; then the grid shows an add cell, each place with its name and a static map picture from the server, and a filler; a tap opens the detail. */
	@Test
	public void listShowsPlacesWithStaticMaps() {
		groupWithMembers();
		final PlaceListActivity list = Robolectric.buildActivity(PlaceListActivity.class).setup().get();
		// The empty view shows before any place exists.
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_place_container).getVisibility());
		final Place home = place("Home", 35.65858, 139.74543, 100);
		place("Office", 35.68124, 139.76712, 200);
		final RecyclerView grid = list.findViewById(R.id.recyclerview);
		// Four children: the add cell, Home, Office and a filler.
		waitFor("the cells", () -> grid.getChildCount() == 4);
		assertEquals(View.VISIBLE, list.findViewById(R.id.place_container).getVisibility());
		assertEquals("Home", ((TextView) grid.getChildAt(1).findViewById(R.id.place_name)).getText().toString());
		assertEquals("Office", ((TextView) grid.getChildAt(2).findViewById(R.id.place_name)).getText().toString());
		final ImageView map = grid.getChildAt(1).findViewById(R.id.place_static_map);
		// Waits for a real bitmap wider than 100 px from the server, not just any drawable.
		waitFor("the static map", () -> map.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth() > 100);
		grid.getChildAt(1).performClick();
		final Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(PlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen receives the id of the tapped place.
		assertEquals((long) home.getPlaceId(), detail.getLongExtra("placeId", -1));
	}

	/** + opens the map at my location; a radius chip, Next, a name and OK create the place; back in the list the alarm prompt opens its notify tab. */
	@Test
	public void addPlaceFromMapCentreWithRadiusAndName() {
		groupWithMembers();
		place("Office", 35.68124, 139.76712, 200);
		locate(35.65858, 139.74543);
		final PlaceListActivity list = Robolectric.buildActivity(PlaceListActivity.class).setup().get();
		final RecyclerView grid = list.findViewById(R.id.recyclerview);
		// Two children here, the add cell and Office, with no filler.
		waitFor("the add cell", () -> grid.getChildCount() == 2);
		grid.getChildAt(0).performClick();
		final NewPlaceActivity map = open(list, NewPlaceActivity.class);
		final ViewGroup chips = map.findViewById(R.id.meterButton_container);
		// The chips get their listeners only once the map is ready.
		waitFor("the map", () -> chips.getChildAt(1).hasOnClickListeners());
		// The chip at index 1 gives the 300 m radius checked below.
		chips.getChildAt(1).performClick();
		settle();
		map.findViewById(R.id.next_button).performClick();
		final PlaceNameSettingActivity name = open(map, PlaceNameSettingActivity.class);
		((EditText) name.findViewById(R.id.place_name_edittext)).setText("  Home ");
		// The name was typed with spaces around it, and the saved name below is "Home", so it is
		// trimmed.
		name.findViewById(R.id.ok_button).performClick();
		waitFor("the place to be created", name::isFinishing);
		// The name screen's result goes back to the map screen, which then finishes and hands its
		// own result to the list.
		returnResult(name, map);
		assertTrue(map.isFinishing());
		returnResult(map, list);
		waitFor("the alarm prompt", () -> dialog() != null && dialog().isShowing());
		// Index 1 because Office came first.
		final Place home = Helper.MODEL.getCurrentPlaces().get(1);
		assertEquals("Home", home.getName());
		assertEquals(300, home.getRadius(), 0);
		assertEquals(35.65858, home.getLatitude(), 1e-4);
		assertEquals(139.74543, home.getLongitude(), 1e-4);
		dialog().getActionButton(DialogAction.POSITIVE).performClick();
		final Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(PlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals((long) home.getPlaceId(), detail.getLongExtra("placeId", -1));
		// Accepting the prompt opens the new place's detail on its notify tab.
		assertTrue(detail.getBooleanExtra("placeOpenAlarmTab", false));
		// Exactly one addPlace push reaches bob.
		assertEquals(1, server.takePushes(bob.userId).stream().filter(p -> p[0].equals("addPlace")).count());
	}

	/** The name step: an empty name and a name in use stay on the screen; a name or spot taken on the server meanwhile is refused there. */
	@Test
	public void nameMistakesAndServerRefusals() {
		groupWithMembers();
		place("Office", 35.68124, 139.76712, 200);
		// A prepared place at 35.7, 139.7, used at the end of the test for the spot refusal.
		final PlaceNameSettingActivity name = nameScreen(35.7, 139.7);
		final EditText edit = name.findViewById(R.id.place_name_edittext);
		edit.setText("   ");
		name.findViewById(R.id.ok_button).performClick();
		settle();
		// A name that is blank after trimming counts as empty and is refused in a dialog.
		assertEquals(name.getString(R.string.com_input_msg), dialog().getContentView().getText().toString());
		dialog().dismiss();
		edit.setText("Office");
		name.findViewById(R.id.ok_button).performClick();
		settle();
		// Office is in the loaded list, so the name is refused locally with a toast.
		assertEquals(name.getString(R.string.pla_name_dup), toastText());
		// Park exists only on the server, so the app's list does not know it and the refusal comes
		// from the server.
		serverPlace("Park", 35.6, 139.6, 100);
		edit.setText("Park");
		name.findViewById(R.id.ok_button).performClick();
		waitFor("the server's refusal", () -> dialog() != null && dialog().isShowing() && dialog().getContentView().getText().toString().equals(name.getString(R.string.pla_name_dup)));
		assertFalse(name.isFinishing());
		dialog().dismiss();
		// Gym takes the exact spot of the prepared place, so even the unused name "Pool" is
		// refused for its position, and the screen closes with a toast.
		serverPlace("Gym", 35.7, 139.7, 100);
		edit.setText("Pool");
		name.findViewById(R.id.ok_button).performClick();
		waitFor("the spot refusal", name::isFinishing);
		assertEquals(name.getString(R.string.pla_loc_dup), toastText());
		// Office, Park and Gym: none of the refused attempts added a place.
		assertEquals(3, api("getPlaces", Collections.singletonMap("groupId", groupId), null).getAsJsonArray().size());
	}

	/** Next on a spot that a place already has exactly shows pla_loc_dup and stays on the map. */
	@Test
	public void sameSpotTwiceIsRefusedOnNext() {
		groupWithMembers();
		final NewPlaceActivity map = Robolectric.buildActivity(NewPlaceActivity.class).setup().get();
		final ViewGroup chips = map.findViewById(R.id.meterButton_container);
		waitFor("the map", () -> chips.getChildAt(0).hasOnClickListeners());
		settle();
		// The map's current centre; a place is then made at exactly this point.
		final LatLng centre = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap().getCameraPosition().target;
		place("Here", centre.latitude, centre.longitude, 100);
		map.findViewById(R.id.next_button).performClick();
		assertEquals(map.getString(R.string.pla_loc_dup), toastText());
		// No name screen was started.
		assertNull(shadowOf(map).getNextStartedActivity());
	}

	/** At 50 places + shows pla_add_limit instead of the map; a 50th place added elsewhere meanwhile is refused by the server, list loaded or not. */
	@Test
	public void fiftyPlacesIsTheLimit() {
		groupWithMembers();
		// 48 places on the server plus P48, which the model loads, make 49.
		for (int i = 0; i < 48; i++) {
			serverPlace("P" + i, 30 + i * 0.01, 130, 100);
		}
		place("P48", 31, 131, 100);
		final PlaceNameSettingActivity name = nameScreen(32, 132);
		// P49 makes 50 on the server after the name screen has opened.
		serverPlace("P49", 33, 133, 100);
		Helper.MODEL.setCurrentPlaces(null); // the list not loaded yet: only the server checks
		((EditText) name.findViewById(R.id.place_name_edittext)).setText("One more");
		name.findViewById(R.id.ok_button).performClick();
		// The server refuses a 51st place with the limit alert.
		waitFor("the limit alert", () -> dialog() != null && dialog().getContentView().getText().toString().equals(name.getString(R.string.pla_add_limit)));
		Brown.getInstance().updateCurrentPlaces(groupId);
		// After a reload the model holds all 50, so the list itself stops the add cell.
		waitFor("50 places", () -> Helper.MODEL.getCurrentPlaces() != null && Helper.MODEL.getCurrentPlaces().size() == 50);
		final PlaceListActivity list = Robolectric.buildActivity(PlaceListActivity.class).setup().get();
		final RecyclerView grid = list.findViewById(R.id.recyclerview);
		waitFor("the cells", () -> grid.getChildCount() > 0);
		// Child 0 is the add cell; at 50 places it shows a toast instead of starting the map.
		grid.getChildAt(0).performClick();
		assertEquals(list.getString(R.string.pla_add_limit), toastText());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	private PlaceNameSettingActivity nameScreen(final double lat, final double lng) {
		final Place p = new Place();
		p.setGroupId(groupId);
		// The owner is the app's user, and the radius is always 100.
		p.setOwnerId(Helper.MODEL.getCurrentUser().getUserId());
		p.setLatitude(lat);
		p.setLongitude(lng);
		p.setRadius(100);
		// Unlike open(), the place goes into the intent without a Parcel round trip.
		return Robolectric.buildActivity(PlaceNameSettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaceNameSettingActivity.class).putExtra("place", p)).setup().get();
	}
}
