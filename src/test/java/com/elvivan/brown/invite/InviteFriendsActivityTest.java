/*
 * Tests the invite-friends screen, through which the app gets an invite for a new or existing
 * group and hands its text to a chosen channel. Packages are installed into the shadow package
 * manager so that the screen offers their cells. share presses one control and decodes what came
 * out, either a chooser intent or a clipboard copy, into a channel and a text. The short link at
 * the end of the text is checked by asking the server, without following redirects, where it
 * points. A peer then joins by the key in that target, and the app's sync must show the new
 * member.
 */
package com.elvivan.brown.invite;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.elvivan.brown.Brown;
import com.elvivan.brown.main.MainActivity;
import com.elvivan.brown.util.Helper;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonObject;
import com.linecorp.inhouse.linewru.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InviteFriendsActivityTest extends InviteTestBase {
	/**
	 * The order matters: the tests expect cell i of sns_container to be APPS[i] when all four are
	 * installed, and APPS[0] to be the one offered on its own.
	 */
	private static final String[] APPS = { "jp.naver.line.android", "com.facebook.orca", "com.whatsapp", "com.tencent.mm" };

	/** The link at the end of an invitation text. */
	private static String link(final String text) {
		// With no newline, lastIndexOf gives -1 and the whole text is returned.
		return text.substring(text.lastIndexOf('\n') + 1);
	}

	/** What the server's short link redirects to (the app's invite link). */
	private static String target(final String shortUrl) {
		// followRedirects(false) stops at the short link's own response, so its Location header
		// gives the app link instead of the request trying to fetch it.
		return HttpRequest.get(shortUrl).followRedirects(false).header("Location");
	}

	private static String keyOf(final String shortUrl) {
		final String target = target(shortUrl);
		return target.substring(target.lastIndexOf("inviteKey=") + 10);
	}

	private static int groupCount(final Peer p) {
		// includeGroups makes sync return the groups array, and its size is the number of groups
		// the peer is in.
		return p.call("sync", Collections.singletonMap("includeGroups", "true"), null).getAsJsonObject().getAsJsonArray("groups").size();
	}

	/** The text the invite screen handed on: the package's chooser (LINE, ...), the SMS chooser or the clipboard. */
	private static String[] share(final InviteFriendsActivity invite, final View button) {
		final ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
		button.performClick();
		// Either outcome ends the wait: a started chooser for the app and SMS channels, or a clip
		// for copy.
		waitFor("the invitation text", () -> shadowOf(invite).peekNextStartedActivity() != null || clipboard.hasPrimaryClip());
		final Intent chooser = shadowOf(invite).getNextStartedActivity();
		// No started activity means the copy channel. The clip is cleared so that a later share
		// waits for a new one, and the confirmation dialog is dismissed.
		if (chooser == null) {
			final String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
			clipboard.clearPrimaryClip();
			waitForDialog("The invitation link was copied.").getActionButton(DialogAction.POSITIVE).performClick();
			settle();
			return new String[] { "copy", copied };
		}
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// An SMS chooser wraps an intent with data, such as "sms:", and the text in sms_body. An
		// app chooser wraps an intent aimed at a package, with EXTRA_TEXT. Both give {channel,
		// text}.
		return inner.getData() != null ? new String[] { inner.getData().toString(), inner.getStringExtra("sms_body") } : new String[] { inner.getPackage(), inner.getStringExtra(Intent.EXTRA_TEXT) };
	}

	/** "start share" on the no-group screen makes a group on the server and sends its short link through LINE; a friend joins by it. */
	@Test
	public void startShareMakesGroupAndSendsShortLink() {
		final Peer alice = me("alice");
		// Only LINE is installed, so the first cell is its share.
		install(APPS[0]);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.start_share_container).getVisibility());
		main.findViewById(R.id.start_share_button).performClick();
		final InviteFriendsActivity invite = next(main, InviteFriendsActivity.class);
		final String[] sent = share(invite, ((LinearLayout) invite.findViewById(R.id.sns_container)).getChildAt(0));
		assertEquals(APPS[0], sent[0]);
		assertTrue(sent[1], sent[1].startsWith("Let's share our locations on Brown! From alice."));
		assertTrue(invite.isFinishing());
		// The group reaches the model only after the server has made it, so this wait covers that
		// round trip.
		waitFor("the new group", () -> Helper.MODEL.getCurrentGroup() != null);
		final long groupId = Helper.MODEL.getCurrentGroupId();
		assertEquals(1, groupCount(alice));
		assertTrue(target(link(sent[1])).startsWith("linewru://invite?groupId=" + groupId + "&inviteKey="));
		new Peer("bob").call("joinGroup", Collections.singletonMap("inviteKey", keyOf(link(sent[1]))), null);
		Brown.getInstance().sync();
		waitFor("bob in the group", () -> Helper.MODEL.getCurrentGroupUsers().size() == 2);
	}

	/** From the map's footer, each channel the screen offers (four apps, copy, SMS) carries its own short link to the current group. */
	@Test
	public void inviteToCurrentGroupThroughEachChannel() {
		final Peer alice = me("alice");
		final long groupId = newGroup(alice).getAsJsonObject("group").get("groupId").getAsLong();
		install(APPS);
		// Set before the activity is built so that the map opens on this group and its footer
		// offers invite.
		Helper.MODEL.setCurrentGroupId(groupId);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final RecyclerView footer = main.findViewById(R.id.rv);
		waitFor("the footer", () -> Helper.MODEL.getCurrentGroup() != null && footer.getChildCount() > 0);
		footer.getChildAt(0).performClick();
		final Intent intent = shadowOf(main).getNextStartedActivity();
		// The default of true means a false result proves the extra was set: the invite is for the
		// existing group, not a new one.
		assertFalse(intent.getBooleanExtra("newShare", true));
		final List<String[]> sent = new ArrayList<String[]>();
		// Each round uses a fresh activity from the same intent, because a share finishes the
		// screen. Indices 0–3 are the four app cells, 4 is copy and 5 is SMS.
		for (int i = 0; i < 6; i++) {
			final InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class, intent).setup().get();
			final LinearLayout apps = invite.findViewById(R.id.sns_container);
			assertEquals(4, apps.getChildCount());
			sent.add(share(invite, i < 4 ? apps.getChildAt(i) : invite.findViewById(i == 4 ? R.id.button_copy : R.id.button_sms)));
			assertTrue(invite.isFinishing());
		}
		assertEquals(APPS[3], sent.get(3)[0]);
		assertEquals("copy", sent.get(4)[0]);
		assertEquals("sms:", sent.get(5)[0]);
		for (final String[] s : sent) {
			assertTrue(target(link(s[1])).startsWith("linewru://invite?groupId=" + groupId + "&inviteKey="));
		}
		// Two channels produce different links, so each share gets its own short link.
		assertNotEquals(link(sent.get(0)[1]), link(sent.get(1)[1]));
		new Peer("bob").call("joinGroup", Collections.singletonMap("inviteKey", keyOf(link(sent.get(2)[1]))), null);
		new Peer("carol").call("joinGroup", Collections.singletonMap("inviteKey", keyOf(link(sent.get(5)[1]))), null);
		Brown.getInstance().sync();
		waitFor("bob and carol in the group", () -> Helper.MODEL.getCurrentGroupUsers().size() == 3);
		// All six shares used the same group, so alice is still in exactly one.
		assertEquals(1, groupCount(alice));
	}

	/** Without LINE installed its cell offers the store instead; no invitation is made. */
	@Test
	public void lineNotInstalledOffersStore() {
		final Peer alice = me("alice");
		// Nothing is installed, and newShare true means no group exists yet.
		final InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class, new Intent().putExtra("newShare", true)).setup().get();
		final LinearLayout apps = invite.findViewById(R.id.sns_container);
		// With no app installed, a single cell is offered, and it leads to the store.
		assertEquals(1, apps.getChildCount());
		apps.getChildAt(0).performClick();
		assertEquals("This app is not installed. Install it now?", dialogText());
		press(true);
		assertEquals("market://details?id=" + APPS[0], shadowOf(invite).getNextStartedActivity().getDataString());
		// Going to the store creates no group on the server.
		assertEquals(0, groupCount(alice));
	}

	/** From the left menu "+": a user already in the most groups gets the group-limit toast and no new group. */
	@Test
	public void newShareFromLeftMenuAtGroupLimit() {
		final Peer alice = me("alice");
		// Twenty groups made through the server put alice at the count this test expects to be the
		// limit.
		for (int i = 0; i < 20; i++) {
			newGroup(alice);
		}
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		main.findViewById(R.id.new_share).performClick();
		final InviteFriendsActivity invite = next(main, InviteFriendsActivity.class);
		assertTrue(invite.getIntent().getBooleanExtra("newShare", false));
		invite.findViewById(R.id.button_copy).performClick();
		waitFor("the toast", () -> "You cannot join more groups.".equals(toastText()));
		// The screen stays open after the refusal, and the server count is unchanged.
		assertFalse(invite.isFinishing());
		assertEquals(20, groupCount(alice));
	}

	/** Helper.invite without a listener shares through ShareHelper's chooser: every text app gets the short link, LINE first. */
	@Test
	public void shareHelperPutsLineFirst() {
		final Peer alice = me("alice");
		final JsonObject g = newGroup(alice);
		Brown.getInstance().sync();
		waitFor("the group", () -> Helper.MODEL.getGroups().size() == 1);
		// Three packages are registered to answer a plain-text ACTION_SEND. A non-LINE app sits
		// between them, and LINE must still lead the chooser.
		for (final String pkg : new String[] { APPS[0], "com.example.mail", APPS[2] }) {
			final ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			info.activityInfo.name = pkg + ".Share";
			shadowOf(Brown.getInstance().getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("text/plain"), info);
		}
		final InviteFriendsActivity activity = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
		Helper.invite(activity, Helper.MODEL.getGroups().get(0), null);
		waitFor("the chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		final Parcelable[] first = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(APPS[0], ((Intent) first[0]).getPackage());
		final String text = ((Intent) first[0]).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(target(link(text)).contains("groupId=" + g.getAsJsonObject("group").get("groupId").getAsLong()));
		// The chooser's main intent carries the same text as LINE's intent, so every target shares
		// the same link.
		assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}
}
