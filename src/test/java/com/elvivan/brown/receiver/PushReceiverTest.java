package com.elvivan.brown.receiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elvivan.brown.AppTestBase;
import com.elvivan.brown.Brown;
import com.elvivan.brown.login.LoginActivity;
import com.elvivan.brown.main.MainActivity;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.Helper;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
	private static final Brown BROWN = Brown.getInstance();
	private User me;
	private Peer bob;
	private long groupId;

	/** Alice (the app) and bob share a group; the app has synced and the pushes so far are dropped. */
	private void shareWithBob() {
		me = signedIn("alice");
		bob = new Peer("bob");
		final JsonObject inv = bob.call("generateInviteKey", new HashMap<String, Object>(), null).getAsJsonObject();
		groupId = inv.getAsJsonObject("group").get("groupId").getAsLong();
		final Map<String, Object> q = new HashMap<String, Object>();
		q.put("inviteKey", inv.get("inviteKey").getAsString());
		assertEquals(200, HttpRequest.post(API + "/api/joinGroup.json", q, true).header("Auth-Key", BROWN.getAuthKey()).code());
		BROWN.sync();
		waitFor("the group", () -> Helper.MODEL.hasLoaded());
		server.takePushes(me.getUserId());
	}

	/** Delivers what the server recorded for the app's user as GCM would; returns the events. */
	private String deliver() {
		final StringBuilder events = new StringBuilder();
		for (final String[] push : server.takePushes(me.getUserId())) {
			events.append(push[0]).append(' ');
			app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("event", push[0]).putExtra("payload", push[1]));
		}
		settle();
		return events.toString().trim();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static Notification notification(final long id) {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
	}

	private static List<CharSequence> lines(final Notification n) {
		return Arrays.asList(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
	}

	/** J46: a member joins and adds a place; each push becomes a line of the group's one notification while the app is in the background. */
	@Test
	public void memberAndPlacePushesShowOneNotificationPerGroup() {
		shareWithBob();
		final Peer carol = new Peer("carol");
		final JsonObject inv = bob.call("generateInviteKey", map("groupId", groupId), null).getAsJsonObject();
		carol.call("joinGroup", map("inviteKey", inv.get("inviteKey").getAsString()), null);
		assertEquals("joinGroup", deliver());
		waitFor("the notification", () -> notification(groupId) != null);
		Notification n = notification(groupId);
		assertEquals("carol joined the group.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("bob,alice,carol", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(1, BROWN.getPreference("badgeCount", 0));
		bob.call("createPlace", null, "{\"groupId\":" + groupId + ",\"name\":\"Home\",\"latitude\":35.6,\"longitude\":139.7,\"radius\":100}");
		assertEquals("addPlace", deliver());
		waitFor("the second line", () -> lines(notification(groupId)).size() == 2);
		assertEquals(Arrays.asList("bob added the place Home.", "carol joined the group."), lines(notification(groupId)));
		assertEquals(2, Helper.getNotiMessagesForGroup(groupId).size());
	}

	private static Map<String, Object> map(final String key, final Object value) {
		final Map<String, Object> m = new HashMap<String, Object>();
		m.put(key, value);
		return m;
	}
}
