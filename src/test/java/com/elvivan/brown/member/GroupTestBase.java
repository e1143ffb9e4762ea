/*
 * Builds shared-group fixtures for the member tests. group() has a peer account make a group and
 * an invite key over HTTP, lets the named peers join with that key, then signs the app in and
 * makes the group current, leaving groupId and owner set for later checks. groupSeenBy and
 * sharingSeenBy read a fresh sync as any account and match on the stored groupId, so group() must
 * run before them. The dialog helpers settle the main looper before and after acting on the last
 * MaterialDialog, so queued UI work has already run when they return.
 */
package com.elvivan.brown.member;

import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvivan.brown.AppTestBase;
import com.elvivan.brown.Brown;
import com.elvivan.brown.util.Helper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Tests of a shared group: the app's user ("alice", signed in) and other members over HTTP. */
public abstract class GroupTestBase extends AppTestBase {
	/**
	 * The app user's id, set by group() after the app signs in.
	 */
	protected String owner;
	protected long groupId;

	/** Alice makes a group through the invite-key call, the named peers join it, then alice signs in the app on it. */
	protected Map<String, Peer> group(final String... members) {
		final JsonObject made = new Peer("alice").call("generateInviteKey", Collections.emptyMap(), null).getAsJsonObject();
		// Kept in the field because the sync lookups below match groups and group refs against it.
		groupId = made.getAsJsonObject("group").get("groupId").getAsLong();
		final Map<String, Peer> peers = new HashMap<String, Peer>();
		for (final String name : members) {
			final Peer p = new Peer(name);
			// Every peer joins with the one invite key that the group-making call returned.
			p.call("joinGroup", Collections.singletonMap("inviteKey", made.get("inviteKey").getAsString()), null);
			peers.put(name, p);
		}
		owner = signedIn("alice").getUserId();
		Helper.MODEL.setCurrentGroupId(groupId);
		return peers;
	}

	/** The group as the app's user or a peer sees it in a sync (null when not in it). */
	protected JsonObject groupSeenBy(final String authKey) {
		// Each call runs a new sync, so the answer reflects the server at that moment.
		for (final JsonElement g : sync(authKey).getAsJsonArray("groups")) {
			if (g.getAsJsonObject().get("groupId").getAsLong() == groupId) {
				return g.getAsJsonObject();
			}
		}
		return null;
	}

	/** Whether the user shares in the group as the given account sees it; null when the user is not a member. */
	protected Boolean sharingSeenBy(final String authKey, final String userId) {
		for (final JsonElement u : sync(authKey).getAsJsonArray("users")) {
			if (u.getAsJsonObject().get("userId").getAsString().equals(userId)) {
				for (final JsonElement r : u.getAsJsonObject().getAsJsonArray("groupRefs")) {
					if (r.getAsJsonObject().get("groupId").getAsLong() == groupId) {
						// Returns at the first ref for this group; a user with no such ref, or no
						// matching user at all, ends in null.
						return r.getAsJsonObject().get("enabled").getAsBoolean();
					}
				}
			}
		}
		return null;
	}

	protected static JsonObject sync(final String authKey) {
		// includeGroups is sent so that the answer carries the groups array read by groupSeenBy.
		return call(authKey, "sync", Collections.singletonMap("includeGroups", true), null).getAsJsonObject();
	}

	/** The app's user's session key. */
	protected static String me() {
		return Brown.getInstance().getAuthKey();
	}

	/** The message of the dialog on screen, when it is one of the app's alerts / confirms. */
	protected static String alertText() {
		final MaterialDialog d = dialog();
		return d == null ? null : d.getContentView().getText().toString();
	}

	/** Picks an item of the list dialog shown last (Helper.selectImage); returns how many items it had. */
	protected static int pickItem(final int which) {
		settle();
		final ListView list = dialog().getListView();
		final int count = list.getAdapter().getCount();
		// Clicks with the adapter's own view for that position, so the dialog's item listener runs
		// as it would for a tap.
		list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
		settle();
		return count;
	}

	/** Taps a button of the dialog shown last (a MaterialDialog from Helper.confirm / Helper.alert). */
	protected static void tapDialog(final DialogAction which) {
		settle();
		final MaterialDialog d = dialog();
		assertNotNull("a dialog", d);
		d.getActionButton(which).performClick();
		settle();
	}
}
