/*
 * Exercises the push receiver. The test server records the pushes meant for the signed-in user,
 * and each one is rebroadcast as the GCM RECEIVE intent with "event" and "payload" extras. Each
 * test first joins a group shared with a peer and drops the pushes caused by that setup. Then
 * peers act through the API, the pushes are delivered, and the test checks notifications, the
 * badge count, stored history lines, model refreshes and toasts. Notifications are looked up by
 * the group id narrowed to int, so there is one notification per group.
 */
package com.elvivan.brown.receiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.elvivan.brown.AppTestBase;
import com.elvivan.brown.Brown;
import com.elvivan.brown.login.LoginActivity;
import com.elvivan.brown.main.MainActivity;
import com.elvivan.brown.model.AccountProvider;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.model.Name;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.Helper;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonObject;
import com.linecorp.inhouse.linewru.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushReceiverTest extends AppTestBase {
	/**
	 * One shared instance that holds the auth key and the preferences the app reads; tests change
	 * its preferences directly.
	 */
	private static final Brown BROWN = Brown.getInstance();
	private User me;
	private Peer bob;
	private long groupId;
	private ActivityController<MainActivity> main;

	/** Alice (the app) and bob share a group; the app has synced and the pushes so far are dropped. */
	private void shareWithBob() {
		me = signedIn("alice");
		bob = new Peer("bob");
		// No group id is given, so the reply carries a group together with its invite key, and
		// that group is the one every test addresses.
		final JsonObject inv = bob.call("generateInviteKey", new HashMap<String, Object>(), null).getAsJsonObject();
		groupId = inv.getAsJsonObject("group").get("groupId").getAsLong();
		final Map<String, Object> q = new HashMap<String, Object>();
		q.put("inviteKey", inv.get("inviteKey").getAsString());
		// The app's user joins through the REST endpoint using its own auth key rather than as a
		// Peer.
		assertEquals(200, HttpRequest.post(API + "/api/joinGroup.json", q, true).header("Auth-Key", BROWN.getAuthKey()).code());
		BROWN.sync();
		// The sync is awaited so that later pushes find the group in the model.
		waitFor("the group", () -> Helper.MODEL.hasLoaded());
		// Drains the pushes caused by the join, so that deliver() in each test sees only the
		// events that test causes.
		server.takePushes(me.getUserId());
	}

	/** Lets the app's background calls finish inside this test, so none lands in the next one. */
	@After
	public void pauseMain() {
		if (main != null) {
			main.pause();
		}
	}

	/** Delivers what the server recorded for the app's user as GCM would; returns the events. */
	private String deliver() {
		final StringBuilder events = new StringBuilder();
		// Each record is { event, payload }. Taking the records empties the queue, so calling
		// deliver() twice never redelivers a push.
		for (final String[] push : server.takePushes(me.getUserId())) {
			events.append(push[0]).append(' ');
			app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("event", push[0]).putExtra("payload", push[1]));
		}
		// Settling lets the receiver's work run before the caller checks anything. The events come
		// back space-joined and trimmed, for example "addPlace" for a single push.
		settle();
		return events.toString().trim();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static Notification notification(final long id) {
		// Reads the notification the shadow manager holds under the group id narrowed to int, the
		// same key the dismiss test cancels with.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
	}

	private static List<CharSequence> lines(final Notification n) {
		// The text lines of the group notification; the assertions show the newest line comes
		// first.
		return Arrays.asList(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
	}

	/** A member joins and adds a place; each push becomes a line of the group's one notification while the app is in the background. */
	@Test
	public void memberAndPlacePushesShowOneNotificationPerGroup() {
		shareWithBob();
		final Peer carol = new Peer("carol");
		// Passing groupId makes the invite point at the shared group rather than a new one.
		final JsonObject inv = bob.call("generateInviteKey", map("groupId", groupId), null).getAsJsonObject();
		carol.call("joinGroup", map("inviteKey", inv.get("inviteKey").getAsString()), null);
		assertEquals("joinGroup", deliver());
		waitFor("the notification", () -> notification(groupId) != null);
		Notification n = notification(groupId);
		assertEquals("carol joined the group.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The title joins the members' names in the order bob, alice, carol.
		assertEquals("bob,alice,carol", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// One delivered push gives a badge count of 1; after three pushes it reaches 3.
		assertEquals(1, BROWN.getPreference("badgeCount", 0));
		bob.call("createPlace", null, "{\"groupId\":" + groupId + ",\"name\":\"Home\",\"latitude\":35.6,\"longitude\":139.7,\"radius\":100}");
		assertEquals("addPlace", deliver());
		waitFor("the second line", () -> lines(notification(groupId)).size() == 2);
		// The new line is put above the older one, so the history reads newest first.
		assertEquals(Arrays.asList("bob added the place Home.", "carol joined the group."), lines(notification(groupId)));
		bob.call("banUsers", map("groupId", groupId, "targetUserIds", carol.userId), null);
		assertEquals("banUser", deliver());
		waitFor("the third line", () -> lines(notification(groupId)).size() == 3);
		assertEquals("bob removed carol from the group.", lines(notification(groupId)).get(0).toString());
		assertEquals(3, BROWN.getPreference("badgeCount", 0));
	}

	/** Dismissing the notification clears its stored history, so the next push starts a new one. */
	@Test
	public void dismissedNotificationStartsAFreshHistory() throws Exception {
		shareWithBob();
		final long placeId = bob.call("createPlace", null, "{\"groupId\":" + groupId + ",\"name\":\"Home\",\"latitude\":35.6,\"longitude\":139.7,\"radius\":100}").getAsJsonObject().get("placeId").getAsLong();
		assertEquals("addPlace", deliver());
		waitFor("the notification", () -> notification(groupId) != null);
		final Notification swiped = notification(groupId);
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) groupId);
		swiped.deleteIntent.send();
		settle();
		// The history is removed altogether (null), not left as an empty list.
		assertNull(Helper.getNotiMessagesForGroup(groupId));
		bob.call("updatePlace", null, "{\"placeId\":" + placeId + ",\"name\":\"Home 2\",\"latitude\":35.6,\"longitude\":139.7,\"radius\":150}");
		assertEquals("updatePlace", deliver());
		// After the clear, the next push starts a notification with a single line instead of
		// adding to the old history.
		waitFor("one line", () -> notification(groupId) != null && lines(notification(groupId)).size() == 1);
		bob.call("deletePlace", map("placeId", placeId), null);
		assertEquals("deletePlace", deliver());
		waitFor("two lines", () -> lines(notification(groupId)).size() == 2);
		assertEquals(Arrays.asList("bob deleted the place Home 2.", "bob edited the place Home 2."), lines(notification(groupId)));
	}

	/** In the foreground a push refreshes what it is about (members, places, the timer) with a toast; the timer's end and removal notify. */
	@Test
	public void foregroundPushesRefreshMembersPlacesAndTimer() {
		shareWithBob();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// The pushes below refresh the model only for the current group, so it is set before any
		// push arrives.
		Helper.MODEL.setCurrentGroupId(groupId);
		final JsonObject renamed = bob.login.deepCopy();
		renamed.add("name", Helper.GSON.toJsonTree(new Name("Bobby")));
		// bob's login JSON is copied with a new name and sent as an update; the app receives this
		// as a plain "sync" event.
		bob.call("updateUser", null, renamed.toString());
		assertEquals("sync", deliver());
		waitFor("bob's new name", () -> "Bobby".equals(Helper.MODEL.getUser(bob.userId).getName().toString()));
		bob.call("createPlace", null, "{\"groupId\":" + groupId + ",\"name\":\"Office\",\"latitude\":35.6,\"longitude\":139.7,\"radius\":100}");
		assertEquals("addPlace", deliver());
		waitFor("the new place", () -> Helper.MODEL.getCurrentPlaces() != null && Helper.MODEL.getCurrentPlaces().size() == 1);
		// In the foreground the toast shows the title, a colon, a line break, and the line, using
		// the name just refreshed.
		assertEquals("Bobby,alice:\nBobby added the place Office.", toastText());
		// Pausing puts the app in the background, so the timer pushes become notification lines
		// instead of toasts.
		main.pause();
		// A short remaining time makes the server end the timer while the test is still waiting.
		bob.call("updateGroup", null, "{\"groupId\":" + groupId + ",\"remainTime\":3000}");
		final long start = System.currentTimeMillis();
		assertEquals("updateTimeBomb", deliver());
		assertTrue(Helper.MODEL.getGroup(groupId).getExpiry() > start);
		// Each poll drains and delivers whatever is queued; the wait ends on the call whose only
		// event is timeBombExpired.
		waitFor("the end of the timer", () -> deliver().equals("timeBombExpired"));
		waitFor("the timer lines", () -> lines(notification(groupId)).size() == 3);
		// The newest line is the timer's end and the one below it is the change; a third line is
		// expected, but its text is not checked.
		assertEquals("The sharing timer has ended. The group was closed.", lines(notification(groupId)).get(0).toString());
		assertTrue(lines(notification(groupId)).get(1).toString().startsWith("The sharing timer was changed. Sharing lasts until "));
	}

	/** A member asking for fresh positions makes the app report its location from the background. */
	@Test
	public void reportPushInTheBackgroundSendsTheLocation() {
		shareWithBob();
		final Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.66);
		here.setLongitude(139.7);
		here.setTime(System.currentTimeMillis());
		// The shadow location manager returns this fix as the last known GPS location when the app
		// reports its position.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// notify=true asks the other members to report; the same query is reused to read the
		// reported positions back.
		final Map<String, Object> q = map("groupId", groupId, "notify", true);
		bob.call("sync", q, null);
		assertEquals("sync", deliver());
		// Polls bob's sync until the app's reported latitude shows up in it.
		waitFor("alice's reported location", () -> bob.call("sync", q, null).toString().contains("35.66"));
	}

	/** The sub-toggles gate their pushes (arrive/leave only obey the master switch); the master switch stops every notification. */
	@Test
	public void notificationSettingsGateThePushes() {
		shareWithBob();
		// The six keys are the sub-toggle preferences, with their spelling as stored; the master
		// "notification" switch stays on.
		for (final String key : new String[] { "member_join_noti", "time_change_noti", "grouo_close_noti_before_thirty", "group_close_noti", "place_add_noti", "place_edit_noti" }) {
			BROWN.setPreference(key, false);
		}
		final long placeId = bob.call("createPlace", null, "{\"groupId\":" + groupId + ",\"name\":\"Gym\",\"latitude\":35.6,\"longitude\":139.7,\"radius\":200}").getAsJsonObject().get("placeId").getAsLong();
		assertEquals("addPlace", deliver());
		// With place_add_noti off, the addPlace push is received but no notification is shown.
		assertNull(notification(groupId));
		final Map<String, Object> q = new HashMap<String, Object>();
		q.put("time", System.currentTimeMillis());
		q.put("latitude", 35.6);
		q.put("longitude", 139.7);
		final String alarm = "[{\"groupId\":" + groupId + ",\"placeId\":" + placeId + ",\"userId\":\"" + bob.userId + "\",\"alarmType\":7}]";
		// An alarm for bob at Gym is registered with the server so that his moves produce enter
		// and leave pushes; the alarm type is the value the server expects.
		assertEquals(200, HttpRequest.post(API + "/api/updateAlarms.json").header("Auth-Key", BROWN.getAuthKey()).contentType("application/json", "utf-8").send(alarm).code());
		// A report at the place's own coordinates is inside the 200 radius, so the server sends
		// enterPlace.
		bob.call("reportStatus", q, null);
		assertEquals("enterPlace", deliver());
		waitFor("the arrival", () -> notification(groupId) != null);
		assertEquals("bob arrived at Gym.", notification(groupId).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		BROWN.setPreference("notification", false);
		// 36.6 is a full degree of latitude away, about 111 km, which is far outside the radius,
		// so the next report gives leavePlace.
		q.put("latitude", 36.6);
		bob.call("reportStatus", q, null);
		assertEquals("leavePlace", deliver());
		// The leave push, sent while the master switch is off, adds no history line; only the
		// arrival is stored.
		assertEquals(1, Helper.getNotiMessagesForGroup(groupId).size());
		// The badge still counts all three delivered pushes, including the two that showed
		// nothing.
		assertEquals(3, BROWN.getPreference("badgeCount", 0));
	}

	/** A push before the groups are loaded syncs first; without a signed-in user it is dropped; a login elsewhere logs this device out. */
	@Test
	public void pushNeedsAUserLoadsTheModelFirstAndMultiDeviceLoginLogsOut() {
		shareWithBob();
		// An empty group list makes the model look unloaded, so the next push has to sync before
		// anything else.
		Helper.MODEL.setGroups(new ArrayList<Group>());
		bob.call("leaveGroup", map("groupId", groupId), null);
		// Leaving the group arrives as a "sync" event, and handling it reloads the groups.
		assertEquals("sync", deliver());
		waitFor("the reloaded groups", () -> Helper.MODEL.hasLoaded());
		final User u = new User();
		u.setDeviceId("another-device");
		u.setAccountProvider(AccountProvider.Line);
		u.setAccountId("line_alice");
		// A forced login for the same account from another device makes the server push
		// multiDeviceLogin to this one.
		assertEquals(200, HttpRequest.post(API + "/auth/login.json?force=true").header("Access-Token", "line-token-alice").contentType("application/json", "utf-8").send(Helper.GSON.toJson(u)).code());
		assertEquals("multiDeviceLogin", deliver());
		assertNull(Helper.MODEL.getCurrentUser());
		assertEquals(app().getString(R.string.msg_prev_device), toastText());
		// Logging out both shows the previous-device toast and starts the login screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		new Peer("carol").call("joinGroup", map("inviteKey", bob.call("generateInviteKey", new HashMap<String, Object>(), null).getAsJsonObject().get("inviteKey").getAsString()), null);
		// The real join pushes are drained, and a hand-made joinGroup broadcast is sent instead,
		// so the drop is checked against a known payload.
		server.takePushes(me.getUserId());
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("event", "joinGroup").putExtra("payload", "{\"groupId\":" + groupId + ",\"userName\":\"carol\"}"));
		settle();
		// With no signed-in user, the push is dropped before any history is stored for the group.
		assertNull(Helper.getNotiMessagesForGroup(groupId));
	}

	/**
	 * Builds on the single-pair form; each call returns a new mutable map.
	 */
	private static Map<String, Object> map(final String key, final Object value, final String key2, final Object value2) {
		final Map<String, Object> m = map(key, value);
		m.put(key2, value2);
		return m;
	}

	private static Map<String, Object> map(final String key, final Object value) {
		final Map<String, Object> m = new HashMap<String, Object>();
		m.put(key, value);
		return m;
	}
}
