/*
 * Exercises the place detail screen over a group whose places bob adds on the server. detail()
 * opens the screen on the map tab or the notify tab by intent extra, menu() drives the header's
 * list dialog to modify or delete, and alarmType reads a saved alarm back from the server. Each
 * test follows a flow through the screens it starts: alarms toggled per member and saved when the
 * screen pauses, a place deleted elsewhere so its alarms cannot load, edits through the map and
 * name screens handed back with returnResult, and a confirmed delete. Each test checks the app's
 * model, the server's answer and the push sent to bob or to the app's user.
 */
package com.elvivan.brown.place;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.model.Alarm;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.util.Helper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.linecorp.inhouse.linewru.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaceDetailActivityTest extends PlaceTestBase {
	/** The map tab shows the place's name, and the camera fits its circle; an unknown place closes the screen. */
	@Test
	public void detailShowsThePlaceOnItsMap() {
		groupWithMembers();
		// A second place is added, so the camera must fit Home alone rather than every place.
		place("Office", 35.68124, 139.76712, 200);
		final Place home = place("Home", 35.65858, 139.74543, 300);
		final PlaceDetailActivity detail = detail(home, false).get();
		final GoogleMap map = map(detail);
		waitFor("the camera on the place", () -> Math.abs(map.getCameraPosition().target.latitude - 35.65858) < 1e-3);
		assertEquals("Home", ((HeaderView) detail.findViewById(R.id.header)).getTitleText().getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tab_map).getVisibility());
		final LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
		// 0.0026 degrees of latitude is about 289 m, inside Home's 300 m radius, so both the north
		// and south edges of the circle must be in view.
		assertTrue(seen.contains(new LatLng(35.65858 + 0.0026, 139.74543)) && seen.contains(new LatLng(35.65858 - 0.0026, 139.74543)));
		// 0.01 degrees is about 1.1 km, well past the circle, which shows the camera is not zoomed
		// far out.
		assertFalse(seen.contains(new LatLng(35.65858 + 0.01, 139.74543)));
		final Place unknown = new Place();
		unknown.setPlaceId(999L);
		// An id that the model does not hold closes the screen during setup.
		assertTrue(detail(unknown, false).get().isFinishing());
	}

	/** The notify tab turns alarms on, arrive for bob and leave for carol; they are saved on pause, shown again, and bob's arrival is pushed to me. */
	@Test
	public void arriveAndLeaveAlarmsPerMember() {
		groupWithMembers();
		final Place home = place("Home", 35.65858, 139.74543, 300);
		final ActivityController<PlaceDetailActivity> c = detail(home, true);
		final PlaceDetailActivity detail = c.get();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tab_setting).getVisibility());
		final ToggleButton all = detail.findViewById(R.id.all_alert_switch);
		// The switch is enabled only once the alarms have loaded.
		waitFor("the alarms", all::isEnabled);
		drainBackgroundCalls();
		// A new place starts with its alarms off.
		assertFalse(all.isChecked());
		all.performClick();
		settle();
		cell(detail, "bob").findViewById(R.id.enter_image).performClick();
		cell(detail, "carol").findViewById(R.id.leave_image).performClick();
		// Pausing is what saves the alarms, so the server check waits only after this step.
		c.pause();
		// Bob's cell had only its arrive image tapped, so his type is ACTIVE with ENTER; carol's,
		// checked next, is ACTIVE with LEAVE.
		waitFor("the saved alarms", () -> alarmType(home, bob.userId) == (Alarm.ACTIVE | Alarm.ENTER));
		assertEquals(Alarm.ACTIVE | Alarm.LEAVE, alarmType(home, server.findUserId("Line", "line_carol")));
		c.resume();
		// A newly built detail screen shows the saved state read back from the server.
		final PlaceDetailActivity again = detail(home, true).get();
		final ToggleButton allAgain = again.findViewById(R.id.all_alert_switch);
		waitFor("the alarms again", allAgain::isEnabled);
		settle();
		assertTrue(allAgain.isChecked());
		assertTrue(cell(again, "bob").findViewById(R.id.enter_image).isSelected());
		assertFalse(cell(again, "bob").findViewById(R.id.leave_image).isSelected());
		// The app user's pending pushes are taken and dropped here, so the check below looks only
		// at what bob's report produces.
		server.takePushes(Helper.MODEL.getCurrentUser().getUserId());
		final Map<String, Object> here = new HashMap<String, Object>();
		// A few metres from Home's centre and well inside its 300 m circle, so bob's report counts
		// as an arrival.
		here.put("latitude", 35.6586);
		here.put("longitude", 139.7455);
		here.put("time", System.currentTimeMillis());
		bob.call("reportStatus", here, null);
		assertTrue(server.takePushes(Helper.MODEL.getCurrentUser().getUserId()).stream().anyMatch(p -> p[0].equals("enterPlace") && p[1].contains("Home")));
	}

	/** Alarms of a place deleted elsewhere meanwhile cannot load: a toast, and the map tab instead. */
	@Test
	public void alarmsThatCannotLoadFallBackToTheMap() {
		groupWithMembers();
		final Place home = place("Home", 35.65858, 139.74543, 300);
		// The place is deleted before the detail opens, so its alarm request fails.
		bob.call("deletePlace", Collections.singletonMap("placeId", home.getPlaceId()), null);
		final PlaceDetailActivity detail = detail(home, true).get();
		waitFor("the map tab", () -> detail.findViewById(R.id.tab_map).getVisibility() == View.VISIBLE);
		assertFalse(detail.findViewById(R.id.all_alert_switch).isEnabled());
		assertTrue(toastText() != null);
		menu(detail, 1);
		// The server refuses to delete a place that is already gone; the screen must not be left
		// showing progress.
		dialog().getActionButton(DialogAction.POSITIVE).performClick();
		waitFor("the refused delete", () -> toastText().contains("no place"));
		assertFalse("the screen is usable again", progressShown());
	}

	/** Header menu, modify: unchanged data sends nothing; a new position, a larger radius and a new name are saved and shown on the detail. */
	@Test
	public void editPositionRadiusAndName() {
		groupWithMembers();
		final Place home = place("Home", 35.65858, 139.74543, 100);
		final ActivityController<PlaceDetailActivity> c = detail(home, false);
		final PlaceDetailActivity detail = c.get();
		waitFor("the map", () -> Math.abs(map(detail).getCameraPosition().target.latitude - 35.65858) < 1e-3);
		// First pass: nothing is changed on either screen.
		menu(detail, 0);
		// Paused as it would be when another screen starts on top of it; it is resumed after the
		// editor returns.
		c.pause();
		// open() passes the intent through a Parcel, so the editor works on a copy of the place.
		NewPlaceActivity edit = open(detail, NewPlaceActivity.class);
		assertEquals("Home", ((HeaderView) edit.findViewById(R.id.header)).getTitleText().getText().toString());
		final NewPlaceActivity first = edit;
		// Next gets its listener only once the editor's map is ready.
		waitFor("the edit map", () -> first.findViewById(R.id.next_button).hasOnClickListeners());
		settle();
		edit.findViewById(R.id.next_button).performClick();
		PlaceNameSettingActivity name = open(edit, PlaceNameSettingActivity.class);
		assertEquals(name.getString(R.string.set_noti_epla), ((HeaderView) name.findViewById(R.id.header)).getTitleText().getText().toString());
		name.findViewById(R.id.ok_button).performClick();
		// Lets posted work due within 150 ms run before the finish is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertTrue(name.isFinishing());
		// With nothing changed, the name screen finishes at once with this code, and the radius
		// below is still 100.
		assertEquals(200003, shadowOf(name).getResultCode());
		returnResult(name, edit);
		assertTrue(edit.isFinishing());
		assertEquals(100, Helper.MODEL.getPlace(home.getPlaceId()).getRadius(), 0);
		c.resume();
		menu(detail, 0);
		c.pause();
		edit = open(detail, NewPlaceActivity.class);
		final NewPlaceActivity second = edit;
		waitFor("the edit map", () -> second.findViewById(R.id.next_button).hasOnClickListeners());
		// Moves the device fix to the other coordinates; the my-location button then centres the
		// map there, giving the position checked at the end.
		locate(35.68124, 139.76712);
		edit.findViewById(R.id.my_location_button).performClick();
		settle();
		((android.view.ViewGroup) edit.findViewById(R.id.meterButton_container)).getChildAt(2).performClick();
		// The chip at index 2, clicked just above, gives the 500 m radius checked below.
		settle();
		edit.findViewById(R.id.next_button).performClick();
		name = open(edit, PlaceNameSettingActivity.class);
		((EditText) name.findViewById(R.id.place_name_edittext)).setText("Home sweet home");
		// The new name typed just above travels with the update.
		name.findViewById(R.id.ok_button).performClick();
		final PlaceNameSettingActivity named = name;
		waitFor("the update", named::isFinishing);
		returnResult(name, edit);
		assertTrue(edit.isFinishing());
		// The model changes only after the update returns, so this waits rather than asserting at
		// once.
		waitFor("the new name in the model", () -> "Home sweet home".equals(Helper.MODEL.getPlace(home.getPlaceId()).getName()));
		c.resume();
		// Once resumed, the detail shows the new name in its header.
		assertEquals("Home sweet home", ((HeaderView) detail.findViewById(R.id.header)).getTitleText().getText().toString());
		assertEquals(500, Helper.MODEL.getPlace(home.getPlaceId()).getRadius(), 0);
		assertEquals(35.68124, Helper.MODEL.getPlace(home.getPlaceId()).getLatitude(), 1e-4);
		assertEquals(139.76712, Helper.MODEL.getPlace(home.getPlaceId()).getLongitude(), 1e-4);
		// Bob learns of the change through an updatePlace push.
		assertTrue(server.takePushes(bob.userId).stream().anyMatch(p -> p[0].equals("updatePlace")));
	}

	/** Header menu, delete: cancel keeps the place; confirm deletes it, toasts and closes, and the list drops it. */
	@Test
	public void deleteAfterConfirm() {
		groupWithMembers();
		place("Office", 35.68124, 139.76712, 200);
		final Place home = place("Home", 35.65858, 139.74543, 100);
		final PlaceDetailActivity detail = detail(home, false).get();
		menu(detail, 1);
		assertEquals(detail.getString(R.string.msg_pdel_confirm), dialog().getContentView().getText().toString());
		// Cancelling the confirm leaves the screen open and the place in place.
		dialog().getActionButton(DialogAction.NEGATIVE).performClick();
		settle();
		assertFalse(detail.isFinishing());
		menu(detail, 1);
		dialog().getActionButton(DialogAction.POSITIVE).performClick();
		waitFor("the delete", detail::isFinishing);
		assertEquals(detail.getString(R.string.pla_del_msg), toastText());
		// Office remains, so exactly one place is left, both in the model and on the server.
		waitFor("the list without it", () -> Helper.MODEL.getPlace(home.getPlaceId()) == null && Helper.MODEL.getCurrentPlaces().size() == 1);
		assertEquals(1, api("getPlaces", Collections.singletonMap("groupId", groupId), null).getAsJsonArray().size());
		assertTrue(server.takePushes(bob.userId).stream().anyMatch(p -> p[0].equals("deletePlace")));
	}

	private static ActivityController<PlaceDetailActivity> detail(final Place p, final boolean alarmTab) {
		// The id is cast so that the extra is put as a long; the boolean picks the notify tab
		// instead of the map.
		final Intent i = new Intent(RuntimeEnvironment.getApplication(), PlaceDetailActivity.class).putExtra("placeId", (long) p.getPlaceId()).putExtra("placeOpenAlarmTab", alarmTab);
		return Robolectric.buildActivity(PlaceDetailActivity.class, i).setup();
	}

	private static GoogleMap map(final PlaceDetailActivity detail) {
		// The map that the fragment shows, used to read the camera target and the visible region.
		return ((MapFragment) detail.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Opens the header menu and picks an item (0 modify, 1 delete). */
	private static void menu(final PlaceDetailActivity detail, final int item) {
		((HeaderView) detail.findViewById(R.id.header)).getRightButton().performClick();
		settle();
		final ListView items = dialog().getListView();
		items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
		settle();
	}

	private static View cell(final PlaceDetailActivity detail, final String name) {
		final ListView list = detail.findViewById(R.id.tab_setting_listview);
		// Only the rows the list has laid out as children are searched; a name with no row fails
		// the test.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.user_name)).getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no alarm cell for " + name);
	}

	private static int alarmType(final Place p, final String userId) {
		final Map<String, Object> q = new HashMap<String, Object>();
		q.put("groupId", p.getGroupId());
		q.put("placeId", p.getPlaceId());
		for (final JsonElement a : (JsonArray) api("getAlarms", q, null).getAsJsonObject().get("alarms")) {
			if (a.getAsJsonObject().get("userId").getAsString().equals(userId)) {
				return a.getAsJsonObject().get("alarmType").getAsInt();
			}
		}
		// -1 when the server lists no alarm for that user at this place.
		return -1;
	}
}
