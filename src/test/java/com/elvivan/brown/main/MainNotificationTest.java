/*
 * Robolectric tests that check that group notifications reach the Android NotificationManager and
 * that tapping one opens MainActivity on the right group. Each test first calls groupWithBob to
 * build a synced group shared with a second peer. It then looks up the posted notification by that
 * group's id. The activity controller is kept in a field so the @After hook can pause whichever
 * MainActivity a test built.
 */
package com.elvivan.brown.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elvivan.brown.AppTestBase;
import com.elvivan.brown.Brown;
import com.elvivan.brown.util.Helper;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonObject;
import com.linecorp.inhouse.linewru.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainNotificationTest extends AppTestBase {
	/**
	 * Stays null when a test fails before building the activity, which is why pauseMain checks it
	 * first.
	 */
	private ActivityController<MainActivity> main;

	@After
	public void pauseMain() {
		if (main != null) {
			main.pause();
		}
	}

	/** The app's user and bob share a group that the app has synced; returns its id. */
	private long groupWithBob() {
		signedIn("alice");
		// Bob creates the invite; the same response supplies both the key alice joins with and the
		// group id this method returns.
		final JsonObject inv = new Peer("bob").call("generateInviteKey", new HashMap<String, Object>(), null).getAsJsonObject();
		final Map<String, Object> q = new HashMap<String, Object>();
		q.put("inviteKey", inv.get("inviteKey").getAsString());
		// Joins with alice's auth key; the code must be 200. The sync and the wait for the model
		// to load must come next, or the activity would start without the group.
		assertEquals(200, HttpRequest.post(API + "/api/joinGroup.json", q, true).header("Auth-Key", Brown.getInstance().getAuthKey()).code());
		Brown.getInstance().sync();
		waitFor("the group", () -> Helper.MODEL.hasLoaded());
		return inv.getAsJsonObject("group").get("groupId").getAsLong();
	}

	private static Notification notification(final long id) {
		// Notifications are looked up under the group id cast to int. The result is null until one
		// is posted, so callers poll it through waitFor.
		return shadowOf((NotificationManager) Brown.getInstance().getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
	}

	/** The hidden hint posts a test notification for the current group (with a toast while the map is in front). */
	@Test
	public void hiddenHintPostsATestNotification() {
		final long groupId = groupWithBob();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Set after setup so the hint click below acts on this group.
		Helper.MODEL.setCurrentGroupId(groupId);
		main.get().findViewById(R.id.zoomLevelHint).performClick();
		assertEquals("Test Group:\nTest Push", toastText());
		// The toast is checked right away, but the notification is only awaited, since it may be
		// posted later.
		waitFor("the test notification", () -> notification(groupId) != null);
		assertEquals("Test Group", notification(groupId).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Test Push", notification(groupId).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** Tapping a group's notification opens the map on that group and clears its history, from a cold start or over the open map. */
	@Test
	public void notificationTapOpensTheMapOnItsGroup() throws Exception {
		final long groupId = groupWithBob();
		// Cold-start path: the notification's contentIntent is fired, and the activity it started
		// is taken from the shadow application and built with that same intent.
		Helper.noti(true, "Trip", "bob joined the group.", groupId, 0);
		waitFor("the notification", () -> notification(groupId) != null);
		notification(groupId).contentIntent.send();
		final Intent tap = shadowOf(Brown.getInstance().getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		main = Robolectric.buildActivity(MainActivity.class, tap).setup();
		assertEquals(groupId, Helper.MODEL.getCurrentGroupId());
		// Null history after opening means the group's notification messages were cleared.
		assertNull(Helper.getNotiMessagesForGroup(groupId));
		// Moves off the group before the second notification; the wait below then sees history
		// stored for it again.
		Helper.MODEL.setCurrentGroupId(-1);
		Helper.noti(true, "Trip", "carol joined the group.", groupId, 0);
		waitFor("the second notification", () -> Helper.getNotiMessagesForGroup(groupId) != null);
		// Warm path: the same tap intent is delivered to the already running activity through
		// newIntent instead of a new build.
		main.newIntent(tap);
		assertEquals(groupId, Helper.MODEL.getCurrentGroupId());
		assertNull(Helper.getNotiMessagesForGroup(groupId));
		assertTrue(tap.getBooleanExtra("launchMode", false));
	}
}
