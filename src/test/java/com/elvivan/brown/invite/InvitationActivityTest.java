/*
 * Drives the invitation screen against the test server. Peer objects act as other users through
 * server calls, me signs the app in, and a link or a pending-list click makes MainActivity start
 * InvitationActivity. Each test builds that started activity itself, waits for it to load and
 * presses a button. It then hands the result back to MainActivity with back, since Robolectric
 * records started activities but does not run them or return their results. Outcomes are checked
 * on both sides: in the app's model and pending invitations, and in the group as the server
 * reports it.
 */
package com.elvivan.brown.invite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivan.brown.Brown;
import com.elvivan.brown.login.BrowsableActivity;
import com.elvivan.brown.login.LoginActivity;
import com.elvivan.brown.main.MainActivity;
import com.elvivan.brown.util.Helper;
import com.google.gson.JsonObject;
import com.linecorp.inhouse.linewru.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import jp.line.android.sdk.LineSdkContextManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InvitationActivityTest extends InviteTestBase {
	/**
	 * Throws ClassCastException if the id names a view that is not a TextView, and
	 * NullPointerException if no view has that id.
	 */
	private static String text(final Activity a, final int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static JsonObject groupOf(final Peer p, final long groupId) {
		// Syncs the one group as that peer. The tests count the returned users array to see
		// membership as the server holds it.
		return p.call("sync", Collections.singletonMap("groupId", groupId), null).getAsJsonObject();
	}

	/** Opens the invitation that the main screen started and waits until it is shown (or its error page). */
	private static InvitationActivity invitation(final MainActivity main) {
		waitFor("the invitation", () -> shadowOf(main).peekNextStartedActivity() != null);
		// peek leaves the recorded start in place, while back later takes the separate for-result
		// record of the same start.
		final Intent i = shadowOf(main).peekNextStartedActivity();
		final InvitationActivity inv = Robolectric.buildActivity(InvitationActivity.class, i).setup().get();
		// Loading counts as done either when the inviter line has text or when the invalid page is
		// visible. The null check on validate_container waits for the layout to be inflated.
		waitFor("the invitation to load", () -> inv.findViewById(R.id.validate_container) != null && (text(inv, R.id.user_name).length() > 0 || inv.findViewById(R.id.invalidate_container).getVisibility() == View.VISIBLE));
		return inv;
	}

	/** Hands the invitation's result back to the main screen, as Android would. */
	private static void back(final MainActivity main, final InvitationActivity inv) {
		// The for-result record supplies the intent whose request code receiveResult uses to route
		// the result to MainActivity.
		final ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Asserting isFinishing first proves the invitation ended itself before its result code
		// and data are read.
		assertTrue(inv.isFinishing());
		shadowOf(main).receiveResult(started.intent, shadowOf(inv).getResultCode(), shadowOf(inv).getResultIntent());
	}

	private static MainActivity mainWithLink(final String link) {
		// The link arrives as the data of an ACTION_VIEW intent, the way a browser or a messaging
		// app would deliver it.
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
	}

	/** The app's deep link goes through BrowsableActivity and the sign-in to the invitation; Accept joins, and the inviter sees the new member. */
	@Test
	public void deepLinkThroughLoginThenAcceptJoinsGroup() {
		final Peer bob = new Peer("bob");
		final JsonObject g = newGroup(bob);
		final String key = g.get("inviteKey").getAsString();
		// carol joins first, so alice's invitation shows two members, and after alice accepts the
		// server counts three.
		new Peer("carol").call("joinGroup", Collections.singletonMap("inviteKey", key), null);
		final Peer alice = me("alice");
		// A deep copy marked registered is sent as the updateUser body, which leaves alice.login
		// itself unchanged.
		final JsonObject registered = alice.login.deepCopy();
		registered.addProperty("registered", true);
		alice.call("updateUser", Collections.emptyMap(), registered.toString());
		// The device id, the LINE SDK login and the readServiceGuides preference are set before
		// the link is opened, so the sign-in path can run through to the main screen.
		Settings.Secure.putString(Brown.getInstance().getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-alice");
		LineSdkContextManager.getSdkContext().getAuthManager().login(null);
		Brown.getInstance().setPreference("readServiceGuides", true);
		settle();

		final BrowsableActivity link = Robolectric.buildActivity(BrowsableActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("linewru://invite?inviteKey=" + key))).setup().get();
		// BrowsableActivity hands the link on to LoginActivity, which starts MainActivity only
		// after its own background work, hence the wait.
		final LoginActivity login = next(link, LoginActivity.class);
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		final MainActivity main = next(login, MainActivity.class);
		final InvitationActivity inv = invitation(main);
		assertEquals("bob invited you to share locations.", text(inv, R.id.user_name));
		assertEquals("2 members are sharing locations", text(inv, R.id.member_count_text));
		assertEquals(2, ((LinearLayout) inv.findViewById(R.id.group_users_container)).getChildCount());
		inv.findViewById(R.id.button_ok).performClick();
		back(main, inv);
		final long groupId = g.getAsJsonObject("group").get("groupId").getAsLong();
		waitFor("the joined group", () -> Helper.MODEL.getCurrentGroupId() == groupId && Helper.MODEL.getCurrentGroupUsers().size() == 3);
		assertEquals(3, groupOf(bob, groupId).getAsJsonArray("users").size());
		// The first push queued for bob is named joinGroup, which is how the inviter learns of the
		// new member.
		assertEquals("joinGroup", server.takePushes(bob.userId).get(0)[0]);
	}
	/** The server's short link is resolved through its redirect to the same invitation; Decline leaves the group alone. */
	@Test
	public void shortLinkResolvesThenDeclineDoesNotJoin() {
		final Peer bob = new Peer("bob");
		final JsonObject g = newGroup(bob);
		me("alice");
		final MainActivity main = mainWithLink(g.get("shortUrl").getAsString());
		final InvitationActivity inv = invitation(main);
		// The short URL has been resolved through its redirect into the same inviteKey extra that
		// a direct app link carries.
		assertEquals(g.get("inviteKey").getAsString(), inv.getIntent().getStringExtra("inviteKey"));
		inv.findViewById(R.id.button_cancel).performClick();
		// -500 is the code set by the Cancel button. It is checked on the invitation before back
		// passes it to MainActivity.
		assertEquals(-500, shadowOf(inv).getResultCode());
		back(main, inv);
		settle();
		// -1 means no current group, so declining did not switch the app into bob's group.
		assertEquals(-1, Helper.MODEL.getCurrentGroupId());
		assertEquals(1, groupOf(bob, g.getAsJsonObject("group").get("groupId").getAsLong()).getAsJsonArray("users").size());
		assertTrue(Brown.getInstance().getPendingInvitations().isEmpty());
		// A second, canceled result without data must leave MainActivity running.
		shadowOf(main).receiveResult(inv.getIntent(), Activity.RESULT_CANCELED, null);
		assertFalse("a result without data, as when the screen ends before it sets one", main.isFinishing());
	}

	/** "later" keeps invitations on the device; the left menu lists their inviters; one picked from there is accepted, one whose group is gone is dropped. */
	@Test
	public void laterKeepsInvitationsPendingInLeftMenuThenDecide() {
		final JsonObject fromBob = newGroup(new Peer("bob"));
		final Peer carol = new Peer("carol");
		final JsonObject fromCarol = newGroup(carol);
		me("alice");
		// Each invitation is opened from its own link and dismissed with Back, which reports -300
		// and leaves it pending on the device.
		for (final JsonObject g : new JsonObject[] { fromBob, fromCarol }) {
			final MainActivity main = mainWithLink("linewru://invite?inviteKey=" + g.get("inviteKey").getAsString());
			final InvitationActivity inv = invitation(main);
			inv.onBackPressed();
			assertEquals(-300, shadowOf(inv).getResultCode());
			back(main, inv);
		}
		assertEquals(2, Brown.getInstance().getPendingInvitations().size());
		// A fresh MainActivity opened without a link reads the two pending invitations into the
		// left menu's list, bob's first and carol's second.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView pending = main.findViewById(R.id.pending_share_list);
		waitFor("the pending list", () -> pending.getAdapter() != null && pending.getChildCount() == 2);
		final View bobCell = pending.getChildAt(0);
		assertEquals("bob", ((TextView) bobCell.findViewById(R.id.request_user_name)).getText().toString());
		assertEquals("carol", ((TextView) pending.getChildAt(1).findViewById(R.id.request_user_name)).getText().toString());
		bobCell.performClick();
		final InvitationActivity inv = invitation(main);
		assertEquals("bob invited you to share locations.", text(inv, R.id.user_name));
		inv.findViewById(R.id.button_ok).performClick();
		back(main, inv);
		final long groupId = fromBob.getAsJsonObject("group").get("groupId").getAsLong();
		// Two users means alice has joined bob's group, which had only bob in it.
		waitFor("the joined group", () -> Helper.MODEL.getCurrentGroupId() == groupId && Helper.MODEL.getCurrentGroupUsers().size() == 2);
		assertEquals(1, Brown.getInstance().getPendingInvitations().size());
		waitFor("the shorter pending list", () -> pending.getChildCount() == 1);
		// carol was the only member of her group, so once she leaves, the remaining invitation
		// points at a group that is gone.
		carol.call("leaveGroup", Collections.singletonMap("groupId", fromCarol.getAsJsonObject("group").get("groupId").getAsLong()), null);
		pending.getChildAt(0).performClick();
		final InvitationActivity gone = invitation(main);
		// The invitation to the gone group opens on the invalid page, and its OK also removes it
		// from the pending invitations.
		assertEquals(View.VISIBLE, gone.findViewById(R.id.invalidate_container).getVisibility());
		gone.findViewById(R.id.errorpage_ok_button).performClick();
		back(main, gone);
		assertTrue(Brown.getInstance().getPendingInvitations().isEmpty());
		waitFor("no pending list", () -> main.findViewById(R.id.pending_share_list_conatainers).getVisibility() == View.GONE);
	}

	/** A group of six shows five avatars and "more"; the avatars open the list of all its members. */
	@Test
	public void avatarsOpenInvitedGroupMembers() {
		final Peer bob = new Peer("bob");
		final JsonObject g = newGroup(bob);
		// bob plus these five make six members, and the container holds six children (five avatars
		// and the "more" cell).
		for (final String name : new String[] { "carol", "dave", "erin", "frank", "grace" }) {
			new Peer(name).call("joinGroup", Collections.singletonMap("inviteKey", g.get("inviteKey").getAsString()), null);
		}
		me("alice");
		final InvitationActivity inv = invitation(mainWithLink("linewru://invite?inviteKey=" + g.get("inviteKey").getAsString()));
		assertEquals(6, ((LinearLayout) inv.findViewById(R.id.group_users_container)).getChildCount());
		// A click on the avatars container as a whole opens MemberListActivity.
		inv.findViewById(R.id.group_users_container).performClick();
		final MemberListActivity members = next(inv, MemberListActivity.class);
		final ListView list = members.findViewById(R.id.member_list);
		settle();
		assertEquals(6, list.getAdapter().getCount());
		// Members are listed in join order: bob, who made the group, comes first, and grace, the
		// last to join, comes sixth.
		assertEquals("bob", ((TextView) list.getChildAt(0).findViewById(R.id.user_name)).getText().toString());
		assertEquals("grace", ((TextView) list.getChildAt(5).findViewById(R.id.user_name)).getText().toString());
	}

	/** A wrong key shows the invalid page; its OK reports -400 and the main screen stays without a group. */
	@Test
	public void wrongKeyShowsInvalidPage() {
		me("alice");
		final MainActivity main = mainWithLink("linewru://invite?inviteKey=nope");
		final InvitationActivity inv = invitation(main);
		assertEquals(View.VISIBLE, inv.findViewById(R.id.invalidate_container).getVisibility());
		inv.findViewById(R.id.errorpage_ok_button).performClick();
		// -400 is the code set by the error page's OK. It reaches MainActivity, which stays
		// without a group.
		assertEquals(-400, shadowOf(inv).getResultCode());
		back(main, inv);
		settle();
		assertEquals(-1, Helper.MODEL.getCurrentGroupId());
	}

	/** A link to a group I am in already just switches to it. */
	@Test
	public void linkToMyOwnGroupSwitchesToIt() {
		final Peer bob = new Peer("bob");
		final JsonObject g = newGroup(bob);
		// alice joins on the server before the app sees the link, so the invitation finds her
		// already a member and finishes by itself with -100, with no button pressed.
		me("alice").call("joinGroup", Collections.singletonMap("inviteKey", g.get("inviteKey").getAsString()), null);
		final MainActivity main = mainWithLink(g.get("shortUrl").getAsString());
		waitFor("the invitation", () -> shadowOf(main).peekNextStartedActivity() != null);
		final InvitationActivity inv = Robolectric.buildActivity(InvitationActivity.class, shadowOf(main).peekNextStartedActivity()).setup().get();
		waitFor("the check", inv::isFinishing);
		assertEquals(-100, shadowOf(inv).getResultCode());
		back(main, inv);
		waitFor("the group", () -> Helper.MODEL.getCurrentGroup() != null);
		assertEquals(g.getAsJsonObject("group").get("groupId").getAsLong(), Helper.MODEL.getCurrentGroupId());
	}

	/** Accepting into a full group gives the member-limit toast and no group. */
	@Test
	public void acceptIntoFullGroupShowsMemberLimit() {
		final JsonObject g = newGroup(new Peer("bob"));
		// bob plus 49 others give 50 members, which this test expects the server to treat as full,
		// so alice's accept is refused.
		for (int i = 1; i < 50; i++) {
			new Peer("m" + i).call("joinGroup", Collections.singletonMap("inviteKey", g.get("inviteKey").getAsString()), null);
		}
		me("alice");
		final MainActivity main = mainWithLink("linewru://invite?inviteKey=" + g.get("inviteKey").getAsString());
		final InvitationActivity inv = invitation(main);
		inv.findViewById(R.id.button_ok).performClick();
		back(main, inv);
		waitFor("the toast", () -> "This group has reached its member limit.".equals(toastText()));
		assertEquals(-1, Helper.MODEL.getCurrentGroupId());
	}
}
