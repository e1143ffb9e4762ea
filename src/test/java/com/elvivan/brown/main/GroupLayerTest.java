/*
 * Tests the group layer of the main screen, which is opened with the header's right button. It
 * covers the ghost switch that pauses and resumes this user's sharing, leaving a group, and the
 * end-of-group alert when a group's timer runs out, whether that group is the current one or is
 * picked from the left menu. group(...) from GroupTestBase returns the other members as Peers.
 * Every change is checked in Helper.MODEL and in what the server reports to another member.
 */
package com.elvivan.brown.main;

import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.elvivan.brown.member.GroupTestBase;
import com.elvivan.brown.util.Helper;
import com.google.gson.JsonObject;
import com.linecorp.inhouse.linewru.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GroupLayerTest extends GroupTestBase {
	/**
	 * Set by openMain, or built directly in the left-menu case, and shared by the helpers for the
	 * rest of the test.
	 */
	private MainActivity main;

	private void openMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A current group in the model and the timer area on screen together show that the map for
		// that group is up.
		waitFor("the group on the map", () -> Helper.MODEL.getCurrentGroup() != null && main.findViewById(R.id.timebomb_area).isShown());
	}

	private void openLayer() {
		main.findViewById(R.id.header_right_button).performClick();
		settle();
	}

	/** Bob sets a timer of the given length over HTTP, as his app's timer dialog sends it. */
	private void timerByPeer(final Peer p, final long remain) {
		final JsonObject g = new JsonObject();
		g.addProperty("groupId", groupId);
		g.addProperty("expiry", -1);
		g.addProperty("remainTime", remain);
		// Sent with bob's auth key, so the timer comes from another member, and the app learns of
		// it through a sync.
		call(p.authKey, "updateGroup", null, g.toString());
	}

	/** The ghost switch pauses my sharing (toast, the other member sees it), and resumes it. */
	@Test
	public void ghostSwitchPausesAndResumesSharing() {
		final Map<String, Peer> peers = group("bob");
		openMain();
		final ToggleButton ghost = main.findViewById(R.id.group_setting_ghost_switch);
		// Sharing is on at the start, so the switch begins checked.
		assertTrue(ghost.isChecked());
		openLayer();
		ghost.performClick();
		waitFor("paused", () -> Boolean.FALSE.equals(sharingSeenBy(peers.get("bob").authKey, owner)));
		waitFor("the toast", () -> main.getString(R.string.rm_mo_pause).equals(toastText()));
		waitFor("my paused state in the model", () -> !Helper.MODEL.getCurrentUser().isEnabledForGroup(groupId));
		assertFalse(ghost.isChecked());
		ghost.performClick();
		waitFor("resumed", () -> Boolean.TRUE.equals(sharingSeenBy(peers.get("bob").authKey, owner)));
		waitFor("the switch on", () -> ghost.isChecked() && Helper.MODEL.getCurrentUser().isEnabledForGroup(groupId));
		// Leaving on the server without the app knowing makes the next pause fail, so the error
		// path can be checked.
		call(me(), "leaveGroup", Collections.singletonMap("groupId", groupId), null);
		ghost.performClick();
		waitFor("the server's refusal", () -> toastText() != null && toastText().contains("not a member"));
		assertTrue("a failed pause leaves the switch on", ghost.isChecked());
	}

	/** Leaving from the group layer: cancel keeps the group; leave shows the home screen, bob stays with carol. */
	@Test
	public void leaveFromGroupLayer() {
		final Map<String, Peer> peers = group("bob", "carol");
		openMain();
		openLayer();
		main.findViewById(R.id.group_setting_leave).performClick();
		// NEGATIVE cancels, and both the server and the model keep the group.
		tapDialog(DialogAction.NEGATIVE);
		assertNotNull(groupSeenBy(me()));
		assertEquals(groupId, Helper.MODEL.getCurrentGroupId());
		main.findViewById(R.id.group_setting_leave).performClick();
		tapDialog(DialogAction.POSITIVE);
		waitFor("the home screen", () -> main.findViewById(R.id.start_share_container).isShown());
		assertNull(groupSeenBy(me()));
		// -1 is the model's value for having no current group.
		assertEquals(-1, Helper.MODEL.getCurrentGroupId());
		assertNull(sharingSeenBy(peers.get("bob").authKey, owner));
		assertEquals(2, sync(peers.get("bob").authKey).getAsJsonArray("users").size());
		// The menu has one row besides the group rows, so a count of 1 means no group rows remain.
		waitFor("no group in the left menu", () -> ((ListView) main.findViewById(R.id.leftmenu_my_group)).getAdapter().getCount() == 1);
	}

	/** The timer runs out while the map is open; the ended group is offered for leaving and left. */
	@Test
	public void expiredCurrentGroupIsLeft() {
		final Map<String, Peer> peers = group("bob");
		openMain();
		timerByPeer(peers.get("bob"), 1500);
		// An explicit sync brings bob's short timer into the app straight away.
		Helper.BROWN.sync();
		waitFor("the end alert", () -> {
			// The timer badge counts down once a second and syncs at zero: let the looper's clock run.
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			// Each check advances the looper by 100 ms, so the countdown keeps moving while the
			// test waits for the alert text.
			return main.getString(R.string.rm_msg_del).equals(alertText());
		});
		// By the time the alert shows, the model has already dropped the current group.
		assertEquals(-1, Helper.MODEL.getCurrentGroupId());
		tapDialog(DialogAction.POSITIVE);
		waitFor("left on the server", () -> groupSeenBy(me()) == null);
		waitFor("the home screen", () -> main.findViewById(R.id.start_share_container).isShown());
	}

	/** From the left menu: an ended group that is not the current one is offered for leaving when picked. */
	@Test
	public void expiredGroupPickedInLeftMenu() {
		final Map<String, Peer> peers = group("bob");
		final long ended = groupId;
		timerByPeer(peers.get("bob"), 300);
		// Waits until the server itself reports the group as expired, before any screen is built.
		waitFor("the end on the server", () -> groupSeenBy(peers.get("bob").authKey).get("expiredOnServer").getAsBoolean());
		// generateInviteKey creates a second group for me. Making it current leaves the ended
		// group reachable only from the left menu.
		final JsonObject other = call(me(), "generateInviteKey", java.util.Collections.emptyMap(), null).getAsJsonObject();
		Helper.MODEL.setCurrentGroupId(other.getAsJsonObject("group").get("groupId").getAsLong());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Both groups must be in the model, with the ended one flagged as expired, before the menu
		// rows are searched.
		waitFor("two groups in the left menu", () -> Helper.MODEL.getGroups().size() == 2 && Helper.MODEL.getGroup(ended).isExpiredOnServer());
		final ListView list = main.findViewById(R.id.leftmenu_my_group);
		View cell = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows whose item is null are skipped; the ended group's row is matched by id, and its
			// view is built from the adapter.
			if (list.getAdapter().getItem(i) != null && ended == ((com.elvivan.brown.model.Group) list.getAdapter().getItem(i)).getGroupId()) {
				cell = list.getAdapter().getView(i, null, list);
			}
		}
		cell.performClick();
		waitFor("the end alert", () -> main.getString(R.string.rm_msg_del).equals(alertText()));
		tapDialog(DialogAction.POSITIVE);
		groupId = ended;
		waitFor("left on the server", () -> groupSeenBy(me()) == null);
		waitFor("one group left", () -> Helper.MODEL.getGroups().size() == 1);
	}
}
