/*
 * Drives the member screens against the test server. openList builds a group with the named peers,
 * gives the device a GPS fix, syncs, and waits until the model holds every peer plus the app's
 * user. The tests open the list either from the map's member strip or directly, and read rows
 * through the list's own adapter after its header rows. They then go on to the edit screen, where
 * members are ticked and removed behind a confirm, and check the toast, the server's view, the
 * pushes to the remaining peers and the refreshed count.
 */
package com.elvivan.brown.member;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.main.MainActivity;
import com.elvivan.brown.main.view.MemberPopup;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MemberListTest extends GroupTestBase {
	private Map<String, Peer> peers;

	/**
	 * Reports a peer's position stamped with the current time, so the list can show a distance
	 * from the app's own fix.
	 */
	private void at(final Peer p, final double lat, final double lng) {
		final Map<String, Object> q = new HashMap<String, Object>();
		q.put("time", System.currentTimeMillis());
		q.put("latitude", lat);
		q.put("longitude", lng);
		call(p.authKey, "reportStatus", q, null);
	}

	private void openList(final String... members) {
		peers = group(members);
		final Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.6812);
		here.setLongitude(139.7671);
		here.setTime(System.currentTimeMillis());
		// The app's own position; the distances in the list are measured from this point.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Helper.BROWN.sync();
		// members.length + 1 because the app's user is a member too: two peers make three users.
		waitFor("the members", () -> Helper.MODEL.getCurrentGroup() != null && Helper.MODEL.getCurrentGroupUsers().size() == members.length + 1);
	}

	/** Row i of a list (after its header rows), bound by the screen's own adapter. */
	private static View row(final ListView list, final int i) {
		// Header rows come first in the adapter, so i = 0 gives the first member row.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private static String text(final View row, final int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** From the map's member strip to the list: count, rows with distance; a sharing member goes to the map, a paused one opens the card. */
	@Test
	public void memberListOfTheCurrentGroup() {
		openList("bob", "carol");
		// Same latitude, longitude larger by 0.012 degrees, which is about 0.012 × 111.3 km × cos
		// 35.68° ≈ 1.08 km and is shown below as "1.1km".
		at(peers.get("bob"), 35.6812, 139.7791);
		call(peers.get("carol").authKey, "updateSharingStatus", Map.of("groupId", groupId, "enabled", false), null);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the paused state reaches the model, so that carol's row is drawn as off.
		waitFor("carol paused", () -> !Helper.MODEL.getUser(peers.get("carol").userId).isEnabledForGroup(groupId));
		main.findViewById(R.id.memberListContainer).performClick();
		final MemberListActivity list = next(main, MemberListActivity.class);
		final HeaderView header = list.findViewById(R.id.header);
		// Three members: the app's user and both peers.
		assertEquals("(3)", header.getCountText().getText().toString());
		assertTrue(header.getRightTextButton().isShown());
		final ListView lv = list.findViewById(R.id.member_listview);
		assertEquals(3, lv.getAdapter().getCount() - lv.getHeaderViewsCount());
		// The app's user is always the first row; the order of the two peers is not fixed, so the
		// loop finds them by name.
		assertEquals("alice", text(row(lv, 0), R.id.user_name));
		View bob = null;
		View carol = null;
		for (int i = 1; i < 3; i++) {
			final View r = row(lv, i);
			if (text(r, R.id.user_name).equals("bob")) {
				bob = r;
			} else {
				carol = r;
			}
		}
		assertEquals("1.1km", text(bob, R.id.user_distance));
		assertEquals(list.getString(R.string.ls_off), text(carol, R.id.user_address));
		carol.performClick();
		settle();
		// A paused member's row opens the member card instead of going to the map, and the list
		// stays open.
		assertTrue(ShadowDialog.getLatestDialog() instanceof MemberPopup);
		assertFalse(list.isFinishing());
		ShadowDialog.getLatestDialog().dismiss();
		bob.performClick();
		assertTrue(list.isFinishing());
		// A sharing member's row closes the list with result code 1 and that member's userId, for
		// the map to act on.
		assertEquals(1, shadowOf(list).getResultCode());
		assertEquals(peers.get("bob").userId, shadowOf(list).getResultIntent().getStringExtra("userId"));
	}

	/** Alone in the group there is nobody to edit; without a current group the list closes. */
	@Test
	public void editHiddenWhenAloneAndNoGroupCloses() {
		openList();
		final ActivityController<MemberListActivity> alone = Robolectric.buildActivity(MemberListActivity.class).setup();
		// With only the app's user in the group there is nobody to edit, so the header's edit
		// button is hidden.
		assertFalse(((HeaderView) alone.get().findViewById(R.id.header)).getRightTextButton().isShown());
		alone.pause();
		// No group has id -1, so a newly built list finishes during setup.
		Helper.MODEL.setCurrentGroupId(-1);
		assertTrue(Robolectric.buildActivity(MemberListActivity.class).setup().get().isFinishing());
	}

	/** Pick bob (not me), confirm, and he is removed: toast, the server, his push, the list. */
	@Test
	public void removeAMember() {
		openList("bob", "carol");
		final MemberListActivity list = Robolectric.buildActivity(MemberListActivity.class).setup().get();
		list.findViewById(R.id.header_right_text_button).performClick();
		final MemberEditActivity edit = next(list, MemberEditActivity.class);
		final ListView lv = edit.findViewById(R.id.member_listview);
		// The edit list holds only the two peers, never the app's user.
		assertEquals(2, lv.getAdapter().getCount());
		final Button delete = edit.findViewById(R.id.delete_user_btn);
		assertFalse(delete.isEnabled());
		// The order of the peers is not fixed, so bob's row is picked by its name.
		final View bob = text(row(lv, 0), R.id.edit_user_name).equals("bob") ? row(lv, 0) : row(lv, 1);
		bob.performClick();
		assertTrue(bob.findViewById(R.id.edit_checkBox).isSelected());
		assertTrue(delete.isEnabled());
		delete.performClick();
		settle();
		assertEquals(edit.getString(R.string.msg_user_del, "bob"), alertText());
		tapDialog(DialogAction.POSITIVE);
		waitFor("the removal", edit::isFinishing);
		assertEquals(edit.getString(R.string.msg_user_delok, "bob"), toastText());
		// null means bob no longer appears as a user of this group in the sync seen by the app's
		// user.
		assertNull(sharingSeenBy(me(), peers.get("bob").userId));
		// The remaining peer learns of the removal through a banUser push.
		assertTrue(server.takePushes(peers.get("carol").userId).stream().anyMatch(p -> p[0].equals("banUser")));
		waitFor("two left in the list", () -> "(2)".equals(((HeaderView) list.findViewById(R.id.header)).getCountText().getText().toString()));
	}

	/** Unticking leaves nothing to delete (the button does nothing); cancelling the confirm keeps both members. */
	@Test
	public void deleteNeedsASelectionAndCancelKeepsMembers() {
		openList("bob", "carol");
		final MemberListActivity list = Robolectric.buildActivity(MemberListActivity.class).setup().get();
		list.findViewById(R.id.header_right_text_button).performClick();
		final MemberEditActivity edit = next(list, MemberEditActivity.class);
		final ListView lv = edit.findViewById(R.id.member_listview);
		final View first = row(lv, 0);
		first.performClick();
		// The second click unticks the row again, leaving nothing selected.
		first.performClick();
		final Button delete = edit.findViewById(R.id.delete_user_btn);
		assertFalse(delete.isEnabled());
		delete.performClick();
		settle();
		// With nothing ticked, the delete button shows no confirm at all.
		assertNull(ShadowDialog.getLatestDialog());
		first.performClick();
		row(lv, 1).performClick();
		delete.performClick();
		settle();
		// Both ticked peers are named together in one confirm.
		assertTrue(alertText().contains("bob") && alertText().contains("carol"));
		tapDialog(DialogAction.NEGATIVE);
		assertFalse(edit.isFinishing());
		assertTrue(delete.isEnabled());
		// The confirm was cancelled, so the sync still lists all three users.
		assertEquals(3, sync(me()).getAsJsonArray("users").size());
	}
}
