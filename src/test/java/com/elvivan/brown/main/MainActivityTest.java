/*
 * Drives alice's main map screen in Robolectric against the test server, with bob and carol as
 * Peers that act over HTTP. group() sets up the state most tests start from: location settings and
 * a last known GPS position for alice, a three-member group with status reports and a place, and
 * that group as current. open() then builds MainActivity and waits for the expected number of
 * markers. Assertions read the map through reflection on GoogleMap's marker list and its info
 * marker, through the footer strip, the member card dialog and the left menu, and send touch
 * events into the map fragment's touch view to pan and tap.
 */
package com.elvivan.brown.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvivan.brown.AppTestBase;
import com.elvivan.brown.Brown;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.MySupportMapFragment;
import com.elvivan.brown.common.TimeBomb;
import com.elvivan.brown.member.MemberListActivity;
import com.elvivan.brown.model.User;
import com.elvivan.brown.setting.MyProfileActivity;
import com.elvivan.brown.setting.SettingActivity;
import com.elvivan.brown.util.Helper;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linecorp.inhouse.linewru.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.line.android.sdk.LineSdkContextManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen of alice (the app's user) in bob's group with carol. */
public class MainActivityTest extends AppTestBase {
	/**
	 * Each pair is latitude at index 0 and longitude at index 1, used both for Peer reports and
	 * for alice's GPS position.
	 */
	private static final double[] STATION = { 35.68124, 139.76712 }, GYOEN = { 35.68518, 139.71005 }, TOWER = { 35.65858, 139.74543 };
	private Peer bob, carol;
	private long groupId;
	/**
	 * Kept so a test can pause, resume or destroy the same activity, or send it a new intent.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	/** The host's geocoder answers with the coordinates it was asked about. */
	@Implements(Geocoder.class)
	public static class CoordinateGeocoder {
		@Implementation
		protected List<Address> getFromLocation(final double lat, final double lng, final int max) {
			final Address a = new Address(Locale.US);
			a.setAddressLine(0, String.format(Locale.US, "%.4f %.4f", lat, lng));
			return Collections.singletonList(a);
		}
	}

	private static Map<String, Object> params(final Object... kv) {
		final Map<String, Object> m = new HashMap<String, Object>();
		// Arguments alternate between key and value, so the count must be even; for example
		// params("groupId", 5) maps groupId to 5.
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static JsonElement myCall(final String name, final Map<String, ?> params, final String body) {
		// Calls the API as alice with the auth key the app itself holds, and returns the message
		// field of the JSON reply.
		final HttpRequest req = HttpRequest.post(API + "/api/" + name + ".json", params, true).header("Auth-Key", Brown.getInstance().getAuthKey());
		// A body turns the request into a JSON payload; without one, only the URL parameters are
		// sent.
		if (body != null) {
			req.contentType("application/json", "utf-8").send(body);
		}
		return JsonParser.parseString(req.body()).getAsJsonObject().get("message");
	}

	private static void report(final Peer p, final double[] at, final long age, final int battery) {
		report(p, at, age, battery, 0);
	}

	private static void report(final Peer p, final double[] at, final long age, final int battery, final int speed) {
		// time is the current time minus age, so an age of two hours makes the report two hours
		// old; speed defaults to 0 in the shorter overload.
		p.call("reportStatus", params("time", System.currentTimeMillis() - age, "latitude", at[0], "longitude", at[1], "speed", speed, "battery", battery), null);
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private static Location fix(final double[] at) {
		final Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(at[0]);
		l.setLongitude(at[1]);
		// Stamped with the current time, so the app takes it as a fresh position.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private static void locationSettings(final int mode, final boolean scanAlways) {
		final Context app = RuntimeEnvironment.getApplication();
		// LOCATION_MODE and scan-always are the two settings the location prompts depend on.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setIsScanAlwaysAvailable(scanAlways);
	}

	/** alice signed in at Tokyo Station, with location at high accuracy. */
	private static void alice() {
		BaseActivity.setCurrentActivity(null);
		locationSettings(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The last known GPS position at STATION is where alice's marker and her 1-9-1 Marunouchi
		// address come from.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(STATION));
		signedIn("alice");
	}

	/** alice, bob at Shinjuku Gyoen and carol at Tokyo Tower (low battery, 2 h ago), all in bob's group. */
	private void group() {
		alice();
		bob = new Peer("bob");
		carol = new Peer("carol");
		// bob's invite creates the group; carol joins as a Peer, and alice joins through myCall
		// with the app's own key.
		final JsonObject inv = bob.call("generateInviteKey", params(), null).getAsJsonObject();
		groupId = inv.getAsJsonObject("group").get("groupId").getAsLong();
		carol.call("joinGroup", params("inviteKey", inv.get("inviteKey").getAsString()), null);
		myCall("joinGroup", params("inviteKey", inv.get("inviteKey").getAsString()), null);
		for (final Peer p : new Peer[] { bob, carol }) {
			// A bundled image and the registered flag give bob's and carol's markers photos to
			// load.
			p.call("updateUser", params(), "{\"imageUrl\":\"res:/profile_images/brown.png\",\"registered\":true}");
		}
		report(bob, GYOEN, 0, 80);
		// carol's report is two hours old with battery 15, which her card shows as "2 hours ago"
		// and as low battery.
		report(carol, TOWER, 2 * TimeBomb.ONE_HOUR, 15);
		// The place named Tower is why open(4) expects four markers: three members plus the place
		// pin.
		bob.call("createPlace", params(), "{\"groupId\":" + groupId + ",\"name\":\"Tower\",\"latitude\":35.6586,\"longitude\":139.7454,\"radius\":300}");
		// The group is made current before MainActivity is built, so the map opens on it.
		Helper.MODEL.setCurrentGroupId(groupId);
	}

	private void open(final int markers) {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// The marker count is what shows that the map has been filled; a group with one paused
		// member expects one fewer.
		waitFor(markers + " markers", () -> markers().size() == markers);
	}

	@SuppressWarnings("unchecked")
	private List<Marker> markers() {
		try {
			// Reads the private fMarkers list from the map by reflection, which is the only way
			// this class lists markers.
			final Field f = GoogleMap.class.getDeclaredField("fMarkers");
			f.setAccessible(true);
			return (List<Marker>) f.get(map());
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private Marker marker(final String name) {
		for (final Marker m : markers()) {
			if (m.getTitle().equals(name)) {
				return m;
			}
		}
		return null;
	}

	private MySupportMapFragment fragment() {
		return (MySupportMapFragment) main.getFragmentManager().findFragmentById(R.id.google_map);
	}

	private GoogleMap map() {
		return fragment().getMap();
	}

	private String balloon() {
		// The info marker is the one whose balloon is open. The text is title / snippet, and a
		// missing snippet prints as null.
		final Marker m = map().getInfoMarker();
		return m == null ? null : m.getTitle() + " / " + m.getSnippet();
	}

	private void waitBalloon(final String text) {
		waitFor("balloon " + text, () -> text.equals(balloon()));
	}

	private boolean centredOn(final String name) {
		// Centred means the camera target is exactly the marker's position and the zoom is at
		// least 16.5. A marker tap keeps the zoom, so that case checks only the target.
		return map().getCameraPosition().target.equals(marker(name).getPosition()) && map().getCameraPosition().zoom >= 16.5f;
	}

	private boolean showsAll() {
		for (final Marker m : markers()) {
			// Every marker, the place pin included, must lie inside the visible bounds.
			if (!map().getProjection().getVisibleRegion().latLngBounds.contains(m.getPosition())) {
				return false;
			}
		}
		return true;
	}

	private View footerCell(final String name) {
		final RecyclerView rv = (RecyclerView) main.findViewById(R.id.rv);
		for (int i = 0; i < rv.getChildCount(); i++) {
			final User u = ((com.elvivan.brown.main.view.FooterMemberListCell) rv.getChildAt(i)).getUser();
			// A null name looks for the one cell that has no user; otherwise cells are matched by
			// display name.
			if (name == null ? u == null : u != null && u.getName().toString().equals(name)) {
				return rv.getChildAt(i);
			}
		}
		return null;
	}

	private void touch(final int action, final float x, final float y) {
		final long t = SystemClock.uptimeMillis();
		// Events go straight to the fragment's touch view, with both the down time and the event
		// time set to now.
		fragment().mTouchView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Taps a marker where the map draws it, or (info) the balloon above it. */
	private void tapMarker(final String name, final boolean info) {
		final View v = fragment().getView();
		// The fragment's view is drawn once into an offscreen bitmap before the marker's position
		// is projected to the screen.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		final Marker m = marker(name);
		final Point p = map().getProjection().toScreenLocation(m.getPosition());
		// With no icon yet, the marker height is taken as 34 dp. A plain tap lands half the height
		// above the anchor and a balloon tap lands h + 4 above it; with a 100 px icon that is 50
		// px and 104 px.
		final int h = m.getIcon() == null ? Helper.dp(34) : m.getIcon().getBitmap(v.getResources()).getHeight();
		touch(MotionEvent.ACTION_DOWN, p.x, p.y - (info ? h + 4 : h / 2));
		touch(MotionEvent.ACTION_UP, p.x, p.y - (info ? h + 4 : h / 2));
		settle();
	}

	private Dialog shownDialog() {
		final Dialog d = ShadowDialog.getLatestDialog();
		// Only a dialog that is showing counts, so a dismissed one reads as null.
		return d != null && d.isShowing() ? d : null;
	}

	private View card(final String userId) {
		// Cards in the member pager are tagged with their user id.
		return shownDialog().findViewById(R.id.memberpopup_ViewPager).findViewWithTag(userId);
	}

	private String text(final int id) {
		return text(main.getWindow().getDecorView(), id);
	}

	private static String text(final View root, final int id) {
		final View v = root.findViewById(id);
		// A hidden view reads as null, so assertions can tell hidden text apart from empty text.
		return v.isShown() ? ((TextView) v).getText().toString() : null;
	}

	/** Draws the screen frame by frame for a second, as the display would (the drawer slides on draws). */
	private void frames() {
		final View root = main.getWindow().getDecorView();
		final Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Sixty draws 17 ms apart cover about a second of looper time: 60 × 17 = 1020 ms.
		for (int i = 0; i < 60; i++) {
			root.draw(new Canvas(b));
			idleFor(17);
		}
	}

	private static void idleFor(final long ms) {
		// Moves the main looper's clock forward and runs any posted work that falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Me and the members with photos (bob driving, with the badge), the header, the footer strip, the camera on all, and a balloon with the server's address. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void membersOnTheMapWithFooterAndBalloonAddress() {
		group();
		// A speed of 12 makes bob's report count as driving, which adds the badge checked on his
		// marker.
		report(bob, GYOEN, 0, 80, 12);
		open(4);
		assertEquals(new LatLng(GYOEN[0], GYOEN[1]), marker("bob").getPosition());
		assertNotNull("the place pin", marker("Tower"));
		waitFor("photos on the markers", () -> marker("bob").getIcon() != null && marker("carol").getIcon() != null);
		final Bitmap icon = marker("bob").getIcon().getBitmap(main.getResources());
		// Reads one pixel 8 dp in from the icon's top right corner. NATIVE graphics mode is what
		// gives the bitmap real pixels to read.
		assertEquals("the driving badge at the marker's top right", 0xFF1E88E5, icon.getPixel(icon.getWidth() - Helper.dp(8), Helper.dp(8)));
		// The header lists me first, then carol, then bob, and the member count appears in
		// brackets.
		assertEquals("alice,carol,bob", text(R.id.header_title));
		assertEquals("(3)", text(R.id.count));
		assertEquals(View.VISIBLE, main.findViewById(R.id.zoomToFriends).getVisibility());
		// Four cells for three members, because one cell has no user.
		assertEquals(4, ((RecyclerView) main.findViewById(R.id.rv)).getChildCount());
		assertNotNull(footerCell(null));
		assertTrue(showsAll());
		footerCell("bob").performClick();
		waitBalloon("bob / 11 Naitomachi");
	}

	/** A failed address lookup says so. */
	@Test
	public void balloonAddressFailureToasts() throws Exception {
		group();
		report(carol, new double[] { 35.71482, 139.77342 }, 0, 50);
		open(4);
		// fProperties is Brown's private Properties object. Changing api_server on it sends the
		// app's later requests to local port 1, so the address lookup for carol fails.
		final Field f = Brown.class.getDeclaredField("fProperties");
		f.setAccessible(true);
		((java.util.Properties) f.get(Brown.getInstance())).setProperty("api_server", "http://127.0.0.1:1");
		footerCell("carol").performClick();
		// The failed lookup shows the locfail toast, and the balloon keeps an empty snippet, which
		// prints as null.
		waitFor("the toast", () -> main.getString(R.string.com_msg_locfail).equals(toastText()));
		assertEquals("carol / null", balloon());
	}

	/** The balloon orders the address the way the member's country writes it. */
	@Test
	public void balloonAddressFollowsTheCountry() {
		group();
		// Both members report from points outside Japan, and each balloon must give the address in
		// the order used in that country.
		report(bob, new double[] { 37.57961, 126.97704 }, 0, 80);
		report(carol, new double[] { 51.51943, -0.12696 }, 0, 80);
		open(4);
		footerCell("bob").performClick();
		waitBalloon("bob / 161 Sajik-ro Gyeongbokgung");
		footerCell("carol").performClick();
		waitBalloon("carol / British Museum Great Russell Street");
	}

	/** From the footer, a marker and the member list the map centres on the member with the balloon. */
	@Test
	public void locateMemberFromFooterMarkerAndMemberList() {
		group();
		open(4);
		// Keeps the zoom from before the tap, to show that a marker tap leaves it unchanged.
		final float zoom = map().getCameraPosition().zoom;
		tapMarker("bob", false);
		waitBalloon("bob / 11 Naitomachi");
		waitFor("camera on bob", () -> map().getCameraPosition().target.equals(marker("bob").getPosition()));
		assertEquals(zoom, map().getCameraPosition().zoom, 0);
		footerCell("carol").performClick();
		waitBalloon("carol / 4-2-8 Shibakoen");
		waitFor("camera on carol", () -> centredOn("carol"));
		footerCell("bob").performClick();
		waitBalloon("bob / 11 Naitomachi");
		// Empties bob's queued pushes, so the count below covers only the three location updates.
		server.takePushes(bob.userId);
		for (int i = 0; i < 3; i++) {
			// Three GPS updates while following bob, each one settled, would each ask for a report
			// if nothing limited them.
			shadowOf(locationManager()).simulateLocation(fix(STATION));
			settle();
		}
		assertTrue("following bob asks the others to report at most every 10 s, not on every fix", server.takePushes(bob.userId).size() <= 1);
		main.findViewById(R.id.memberListContainer).performClick();
		// The member list is started for result, and its result is replayed into main below as the
		// system would deliver it.
		final Intent list = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MemberListActivity.class.getName(), list.getComponent().getClassName());
		final MemberListActivity members = Robolectric.buildActivity(MemberListActivity.class, list).setup().get();
		// Rows of the member list are tagged with the user id.
		members.findViewById(R.id.member_listview).findViewWithTag(carol.userId).performClick();
		shadowOf(main).receiveResult(list, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
		waitBalloon("carol / 4-2-8 Shibakoen");
		waitFor("camera on carol", () -> centredOn("carol"));
	}

	/** A member who paused sharing has no marker, so the footer opens the card. */
	@Test
	public void pausedMemberHasNoMarkerSoFooterOpensTheCard() {
		group();
		// carol pauses sharing in this group before the screen opens, so open expects three
		// markers.
		carol.call("updateSharingStatus", params("groupId", groupId, "enabled", false), null);
		open(3);
		assertNull(marker("carol"));
		footerCell("carol").performClick();
		settle();
		// For a paused member, the card's address line shows the ls_off text.
		assertEquals(main.getString(R.string.ls_off), text(card(carol.userId), R.id.user_address));
	}

	/** My location follows me until a pan; the heading mode turns the map with the phone; the compass resets it. */
	@Test
	public void myLocationHeadingCompassAndPan() {
		group();
		open(4);
		final SensorManager sm = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		// Adds an orientation sensor so the heading mode has a sensor to listen to.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		main.findViewById(R.id.my_location_button).performClick();
		waitBalloon("alice / 1-9-1 Marunouchi");
		waitFor("camera on me", () -> centredOn("alice"));
		// A drag from 100,100 to 180,180 counts as a pan: it stops following me and closes the
		// balloon.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 180, 180);
		touch(MotionEvent.ACTION_UP, 180, 180);
		settle();
		assertTrue(main.findViewById(R.id.my_location_button).isShown());
		assertNull(balloon());
		final long panned = System.currentTimeMillis();
		// Lets more than a second of wall time pass after the pan before the button is pressed
		// again.
		waitFor("the pan to be over", () -> System.currentTimeMillis() - panned > 1000);
		main.findViewById(R.id.my_location_button).performClick();
		waitFor("camera on me", () -> centredOn("alice"));
		final View on = main.findViewById(R.id.my_location_button_on);
		// Following me shows the on button, not yet in heading mode.
		assertTrue(on.isShown() && !on.isSelected());
		on.performClick();
		assertTrue(on.isSelected());
		// An orientation reading of 90 degrees, followed by 600 ms of looper time, turns the
		// camera bearing to 90 while it stays centred on me.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), new float[] { 90, 0, 0 }).build());
		idleFor(600);
		assertEquals(90f, map().getCameraPosition().bearing, 0);
		assertTrue(centredOn("alice"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.compassButton).getVisibility());
		main.findViewById(R.id.compassButton).performClick();
		idleFor(600);
		assertTrue(on.isShown() && !on.isSelected());
		assertEquals(0f, map().getCameraPosition().bearing, 0);
		// Leaving heading mode through the compass unregisters every sensor listener.
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}

	/** With location off, resume and my-location prompt for the settings and tracking stays off; scan-always off asks for it. */
	@Test
	public void locationOffAndScanAlwaysOffPrompt() {
		group();
		// The app treats SENSORS_ONLY as location off, so resume shows the loc_off_set prompt.
		locationSettings(Settings.Secure.LOCATION_MODE_SENSORS_ONLY, true);
		open(4);
		assertEquals(main.getString(R.string.loc_off_set), ((MaterialDialog) shownDialog()).getContentView().getText().toString());
		shownDialog().dismiss();
		main.findViewById(R.id.my_location_button).performClick();
		settle();
		// The button stays in its off state, because tracking did not start.
		assertTrue(main.findViewById(R.id.my_location_button).isShown());
		((MaterialDialog) shownDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		// High accuracy with scan-always off; zoom to all then asks for scanning to be turned on.
		locationSettings(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, false);
		main.findViewById(R.id.zoomToFriends).performClick();
		settle();
		((MaterialDialog) shownDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
	}

	/** Zoom to all fits every sharing member and refits when one moves, until the user pans. */
	@Test
	public void zoomToAllFitsMembersAndFollowsThem() {
		group();
		open(4);
		footerCell("bob").performClick();
		waitFor("camera on bob", () -> centredOn("bob"));
		// Centred on bob at the close zoom, not every marker fits.
		assertFalse(showsAll());
		main.findViewById(R.id.zoomToFriends).performClick();
		waitFor("all members in view", this::showsAll);
		assertTrue(main.findViewById(R.id.zoomToFriends).isSelected());
		// bob moves to a point with latitude below 35 and the app syncs. The camera refits to
		// include him because zoom to all is still selected.
		report(bob, new double[] { 34.68729, 135.52620 }, 0, 80);
		Brown.getInstance().sync();
		waitFor("bob in Osaka", () -> marker("bob").getPosition().latitude < 35);
		waitFor("all members in view again", this::showsAll);
		// With bob and carol paused, zoom to all has only me and centres on my marker.
		bob.call("updateSharingStatus", params("groupId", groupId, "enabled", false), null);
		carol.call("updateSharingStatus", params("groupId", groupId, "enabled", false), null);
		Brown.getInstance().sync();
		waitFor("only my marker", () -> marker("bob") == null && marker("carol") == null);
		main.findViewById(R.id.zoomToFriends).performClick();
		waitFor("camera on me alone", () -> centredOn("alice"));
	}

	/** The card shows distance in the chosen unit, the address, the place, the last update and low battery. */
	@Test
	@Config(shadows = CoordinateGeocoder.class)
	public void memberCardDistanceAddressPlaceUpdateBattery() {
		group();
		// Setting unit_km to false switches the card's distances to miles.
		Brown.getInstance().setPreference("unit_km", false);
		open(4);
		footerCell("carol").performClick();
		waitBalloon("carol / 4-2-8 Shibakoen");
		// Tapping above carol's marker, on the balloon, opens her card.
		tapMarker("carol", true);
		final View c = card(carol.userId);
		waitFor("the address", () -> "35.6586 139.7454".equals(text(c, R.id.user_address)));
		assertEquals("mile", text(c, R.id.text_unit));
		assertEquals("Tower", text(c, R.id.location_text));
		assertEquals("2 hours ago", text(c, R.id.user_last_update_time));
		assertTrue(c.findViewById(R.id.user_battery).isShown());
		// carol's card is the second of three, so the pager count reads 2/3.
		assertEquals("2/3", text(shownDialog().getWindow().getDecorView(), R.id.pager_count));
		// bob reported battery 80 and carol 15, so only carol's card shows the low-battery icon.
		assertFalse(card(bob.userId).findViewById(R.id.user_battery).isShown());
		// My own card's settings button opens MyProfileActivity.
		card(Helper.MODEL.getCurrentUser().getUserId()).findViewById(R.id.profile_settting).performClick();
		assertEquals(MyProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Tapping the card's text closes the dialog and centres on carol.
		c.findViewById(R.id.text_container).performClick();
		assertNull(shownDialog());
		waitFor("camera on carol", () -> centredOn("carol"));
	}

	/** Chat asks the server for the member's ticket and opens LINE with it; without the LINE app it stays off. */
	@Test
	public void chatOpensLineWithTheServersTicket() {
		// A package entry for the LINE app. It is installed only after the first card check, so
		// chat starts out disabled.
		final PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		line.applicationInfo = new ApplicationInfo();
		line.applicationInfo.packageName = line.packageName;
		group();
		open(4);
		footerCell("bob").performClick();
		waitBalloon("bob / 11 Naitomachi");
		tapMarker("bob", true);
		assertFalse(card(bob.userId).findViewById(R.id.chatting).isEnabled());
		shownDialog().dismiss();
		shadowOf(main.getPackageManager()).installPackage(line);
		// Signs in through the LINE SDK on the main activity; the card's chat button becomes
		// enabled only after the friends have loaded.
		LineSdkContextManager.getSdkContext().getAuthManager().login(main);
		settle();
		tapMarker("bob", true);
		waitFor("friends loaded", () -> card(bob.userId).findViewById(R.id.chatting).isEnabled());
		card(bob.userId).findViewById(R.id.chatting).performClick();
		waitFor("LINE", () -> shadowOf(main).peekNextStartedActivity() != null);
		final String tickets = HttpRequest.get(API + "/api/getLineUserTickets.json", params("userId", bob.userId), true).header("Auth-Key", Brown.getInstance().getAuthKey()).body();
		assertEquals("line://ti/p/" + JsonParser.parseString(tickets).getAsJsonArray().get(0).getAsJsonObject().get("userTicket").getAsString(),
				shadowOf(main).getNextStartedActivity().getDataString());
	}

	/** The left menu shows me, my address and my groups; a group cell switches to it, my address goes home; photo and gear open profile and settings. */
	@Test
	public void leftMenuSwitchesGroupsGoesHomeAndOpensProfileAndSettings() {
		group();
		// alice creates a second group and bob joins it, so the left menu has two group rows.
		final JsonObject inv = myCall("generateInviteKey", params(), null).getAsJsonObject();
		final long second = inv.getAsJsonObject("group").get("groupId").getAsLong();
		bob.call("joinGroup", params("inviteKey", inv.get("inviteKey").getAsString()), null);
		// A new board notice together with both stored checked versions makes the header show the
		// new badge.
		server.addBoardItem("notice", "News", "Hello");
		Brown.getInstance().setPreference("header_checked_version", "1.2.0");
		Brown.getInstance().setPreference("left_menu_checked_version", "1.2.0");
		open(4);
		waitFor("the new badge", () -> main.findViewById(R.id.header_new_badge).isShown());
		main.findViewById(R.id.header_left_image).performClick();
		frames();
		// Opening the menu clears the header badge.
		assertFalse(main.findViewById(R.id.header_new_badge).isShown());
		assertEquals("alice", text(R.id.leftmenu_user_name));
		waitFor("my address", () -> "1-9-1 Marunouchi".equals(text(R.id.leftmenu_user_address)));
		final ListView groups = (ListView) main.findViewById(R.id.leftmenu_my_group);
		// Three rows: one row besides the groups, then two groups, with the current group in row 1
		// selected.
		assertEquals(3, groups.getCount());
		assertTrue(groups.getChildAt(1).findViewById(R.id.cell_container).isSelected());
		groups.getChildAt(2).performClick();
		// The second group has only alice and bob, so two markers.
		waitFor("the second group", () -> Helper.MODEL.getCurrentGroupId() == second && markers().size() == 2);
		assertEquals("(2)", text(R.id.count));
		main.findViewById(R.id.header_left_image).performClick();
		frames();
		// My address in the left menu goes home: only my marker remains and the start-share view
		// shows.
		main.findViewById(R.id.leftmenu_user_address).performClick();
		waitBalloon("alice / 1-9-1 Marunouchi");
		// A new GPS position at the same point keeps the balloon open on me.
		shadowOf(locationManager()).simulateLocation(fix(STATION));
		settle();
		assertEquals("alice / 1-9-1 Marunouchi", balloon());
		assertEquals(1, markers().size());
		assertTrue(main.findViewById(R.id.start_share_container).isShown());
		assertTrue(main.findViewById(R.id.find_me_logo).isShown());
		groups.getChildAt(1).performClick();
		waitFor("the first group", () -> markers().size() == 4);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("linewru://home")));
		waitFor("home", () -> markers().size() == 1 && main.findViewById(R.id.start_share_container).isShown());
		main.findViewById(R.id.leftmenu_user_address).performClick();
		waitFor("following me", () -> main.findViewById(R.id.my_location_button_on).isShown());
		// The left menu badge stays visible until settings are opened.
		assertTrue(main.findViewById(R.id.leftmenu_new_badge).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.settings_image).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, main.findViewById(R.id.leftmenu_new_badge).getVisibility());
		main.findViewById(R.id.leftmenu_user_photo).performClick();
		assertEquals(MyProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Coming back refreshes the members; while the map is in front my location goes out every 30 s and asks the others to report. */
	@Test
	public void resumeRefreshesAndForegroundReportsEvery30Seconds() {
		group();
		open(4);
		server.takePushes(bob.userId);
		controller.pause();
		// The badge count is updated while paused, and after resume the stored badgeCount must be
		// back at 0.
		Brown.getInstance().updateBadgeCount(groupId);
		report(bob, TOWER, 0, 80);
		// Thirty-one seconds of looper time while paused bring no report request to bob, because
		// the 30 s cycle runs only while the map is in front.
		idleFor(31000);
		assertTrue(server.takePushes(bob.userId).isEmpty());
		controller.resume();
		waitFor("bob moved", () -> marker("bob").getPosition().equals(new LatLng(TOWER[0], TOWER[1])));
		assertEquals(0, Brown.getInstance().getPreference("badgeCount", -1));
		server.takePushes(bob.userId);
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(GYOEN));
		idleFor(30000);
		// After resume, the next 30 s cycle asks the others to report, which shows up as a push
		// whose payload contains doReport.
		waitFor("a report request to bob", () -> server.takePushes(bob.userId).stream().anyMatch(p -> p[1].contains("doReport")));
		// A live GPS update moves my marker at once, without waiting for the cycle.
		shadowOf(locationManager()).simulateLocation(fix(TOWER));
		waitFor("my marker moved", () -> marker("alice").getPosition().equals(new LatLng(TOWER[0], TOWER[1])));
	}

	private View coach(final String name) {
		try {
			// Coach overlays are private fields of BaseActivity, read here by reflection; null
			// means the overlay is gone.
			final Field f = BaseActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			return (View) f.get(main);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The start-share coach, the left menu "+" guide and the group coach show until tapped, then never again; home closes the group coach. */
	@Test
	public void guideOverlaysShowOnceUntilTapped() {
		alice();
		open(1);
		waitBalloon("alice / 1-9-1 Marunouchi");
		assertTrue(coach("fStartCoach").isShown());
		// There is no group yet, so there is no group coach either.
		assertNull(coach("fGroupCoach"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.new_share_guide).getVisibility());
		coach("fStartCoach").performClick();
		// Tapping the plus button hides its guide.
		main.findViewById(R.id.new_share).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.new_share_guide).getVisibility());
		bob = new Peer("bob");
		// alice joins bob's new group directly, so the next launch has a group in the menu.
		myCall("joinGroup", params("inviteKey", bob.call("generateInviteKey", params(), null).getAsJsonObject().get("inviteKey").getAsString()), null);
		// Destroying and rebuilding the activity stands for a new launch; the overlays already
		// seen must stay gone afterwards.
		controller.pause().stop().destroy();
		open(1);
		assertNull(coach("fStartCoach"));
		assertEquals(View.GONE, main.findViewById(R.id.new_share_guide).getVisibility());
		main.findViewById(R.id.header_left_image).performClick();
		frames();
		((ListView) main.findViewById(R.id.leftmenu_my_group)).getChildAt(1).performClick();
		waitFor("the group coach", () -> coach("fGroupCoach") != null && coach("fGroupCoach").isShown());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("linewru://home")));
		// Going home removes the group coach even though it was never tapped, so it shows again
		// the next time the group is opened.
		waitFor("home without the group coach", () -> main.findViewById(R.id.start_share_container).isShown() && coach("fGroupCoach") == null);
		main.findViewById(R.id.header_left_image).performClick();
		frames();
		((ListView) main.findViewById(R.id.leftmenu_my_group)).getChildAt(1).performClick();
		waitFor("the group coach again", () -> coach("fGroupCoach") != null && coach("fGroupCoach").isShown());
		coach("fGroupCoach").performClick();
		// A tap removes the group coach, and it does not come back on a new launch.
		assertNull(coach("fGroupCoach"));
		controller.pause().stop().destroy();
		open(1);
		waitFor("the group", () -> main.findViewById(R.id.memberList_container).isShown());
		assertNull(coach("fGroupCoach"));
	}
}
