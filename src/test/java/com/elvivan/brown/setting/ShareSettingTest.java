/*
 * Drives the group share-settings screens under Robolectric against a running server, with two
 * members: the app's own user and bob, whose copy of the group the test reads or changes straight
 * through server calls. Each test opens the settings, either from the map's header menu or through
 * openSettings, and clicks views to act on the screens. It then checks both what the app shows and
 * what bob's side of the server holds. Server replies and syncs arrive asynchronously, so results
 * that depend on them are checked inside waitFor or after an explicit sync.
 */
package com.elvivan.brown.setting;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.elvivan.brown.Brown;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.common.TimeBomb;
import com.elvivan.brown.main.MainActivity;
import com.elvivan.brown.member.GroupTestBase;
import com.elvivan.brown.util.Helper;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonObject;
import com.linecorp.inhouse.linewru.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareSettingTest extends GroupTestBase {
	/**
	 * Set by openSettings, or by the test itself when it skips openSettings; its authKey lets the
	 * test read and change the group as bob.
	 */
	private Peer bob;

	/**
	 * Makes the two-member group, opens the settings, pulls from the server and waits until the
	 * model lists both users, so every test starts from a synced group with no name of its own.
	 */
	private ShareSettingActivity openSettings() {
		bob = group("bob").get("bob");
		final ShareSettingActivity s = Robolectric.buildActivity(ShareSettingActivity.class).setup().get();
		Helper.BROWN.sync();
		waitFor("the group's members", () -> Helper.MODEL.getCurrentGroupUsers().size() == 2);
		return s;
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
	 * is not in the activity.
	 */
	private static String text(final Activity a, final int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Gives null when bob's copy of the group has no name property, which is how a cleared name
	 * shows on the server side in nameLimitsAndClearing.
	 */
	private String nameSeenByBob() {
		final JsonObject g = groupSeenBy(bob.authKey);
		return g.has("name") ? g.get("name").getAsString() : null;
	}

	/** From the map's group layer to the settings (name, timer, updates), then leave from there. */
	@Test
	public void settingsShowTheGroupAndLeaveFromThem() {
		// This test reaches the settings through the map rather than openSettings, so it sets bob
		// itself.
		bob = group("bob").get("bob");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the group on the map", () -> main.findViewById(R.id.timebomb_area).isShown());
		main.findViewById(R.id.header_right_button).performClick();
		// settle runs pending work so that the share-setting entry shown after the header click
		// can be clicked.
		settle();
		main.findViewById(R.id.group_setting_share_setting).performClick();
		final ShareSettingActivity s = next(main, ShareSettingActivity.class);
		// With no name set, the title is built from the members, so it holds both user names; a
		// new group's timer reads "off".
		assertTrue(text(s, R.id.group_name).contains("alice") && text(s, R.id.group_name).contains("bob"));
		assertEquals("off", text(s, R.id.onoff_text));
		// Bob changes the group on the server with a name and a three-hour remainTime; the app
		// only learns of it through the sync below, and waitFor gives the screen time to show
		// "Trip" and "on".
		final JsonObject g = groupSeenBy(bob.authKey);
		g.addProperty("name", "Trip");
		g.addProperty("expiry", -1);
		g.addProperty("remainTime", 3 * TimeBomb.ONE_HOUR);
		call(bob.authKey, "updateGroup", null, g.toString());
		Helper.BROWN.sync();
		waitFor("bob's change", () -> "Trip".equals(text(s, R.id.group_name)) && "on".equals(text(s, R.id.onoff_text)));

		// Cancelling the leave dialog must keep the screen open; the button is clicked again
		// because the first dialog is gone.
		s.findViewById(R.id.leave_group).performClick();
		tapDialog(DialogAction.NEGATIVE);
		assertFalse(s.isFinishing());
		s.findViewById(R.id.leave_group).performClick();
		// Confirming leaves the group: the screen finishes, the server no longer gives this user
		// the group, the model's current group id drops to -1 and bob's sync lists a single user.
		tapDialog(DialogAction.POSITIVE);
		waitFor("the settings closed", s::isFinishing);
		assertNull(groupSeenBy(me()));
		assertEquals(-1, Helper.MODEL.getCurrentGroupId());
		assertEquals(1, sync(bob.authKey).getAsJsonArray("users").size());
		// The main screen must go back to its start-sharing view with one entry left in the left
		// menu.
		waitFor("the home screen", () -> main.findViewById(R.id.start_share_container).isShown());
		waitFor("no group in the left menu", () -> ((ListView) main.findViewById(R.id.leftmenu_my_group)).getAdapter().getCount() == 1);
	}

	/** Rename the group; the counter follows the text; bob and the settings show the new name. */
	@Test
	public void renameTheGroup() {
		final ShareSettingActivity s = openSettings();
		s.findViewById(R.id.edit_name).performClick();
		final ShareSettingNameActivity n = next(s, ShareSettingNameActivity.class);
		final EditText field = n.findViewById(R.id.edittext_name);
		// The editor opens filled with the name the settings show, here the members' default name.
		assertEquals(text(s, R.id.group_name), field.getText().toString());
		field.setText("Hiking club");
		// The counter is length/limit: "Hiking club" has 11 characters, hence "11/20".
		assertEquals("11/20", text(n, R.id.edittext_length));
		final View save = ((HeaderView) n.findViewById(R.id.header)).getRightButton();
		// Save is enabled because the text now differs from the name the editor opened with.
		assertTrue(save.isEnabled());
		save.performClick();
		// The editor finishes at once on save, while the settings and bob's copy change only after
		// the server answers, hence the waits.
		assertTrue(n.isFinishing());
		waitFor("the new name", () -> "Hiking club".equals(text(s, R.id.group_name)));
		assertEquals("Hiking club", nameSeenByBob());
	}

	/** The name's rules: unchanged text can't be saved, the counter stops at 20 but the name is kept whole, and a cleared name goes back to the members' names. */
	@Test
	public void nameLimitsAndClearing() {
		final ShareSettingActivity s = openSettings();
		// Kept to check that clearing the name brings this default back.
		final String members = text(s, R.id.group_name);
		// 25 characters, five over the counter's limit of 20.
		final String longName = "abcdefghijklmnopqrstuvwxy";
		s.findViewById(R.id.edit_name).performClick();
		ShareSettingNameActivity n = next(s, ShareSettingNameActivity.class);
		final View save = ((HeaderView) n.findViewById(R.id.header)).getRightButton();
		// Nothing edited yet, so Save is off.
		assertFalse(save.isEnabled());
		final EditText field = n.findViewById(R.id.edittext_name);
		field.setText(longName);
		// The field keeps all 25 characters while the counter stops at "20/20", and saving sends
		// the whole name to the server.
		assertEquals(longName, field.getText().toString());
		assertEquals("20/20", text(n, R.id.edittext_length));
		save.performClick();
		waitFor("the 25 characters", () -> longName.equals(text(s, R.id.group_name)));
		assertEquals(longName, nameSeenByBob());

		s.findViewById(R.id.edit_name).performClick();
		n = next(s, ShareSettingNameActivity.class);
		assertEquals("a long name opens whole", longName, ((EditText) n.findViewById(R.id.edittext_name)).getText().toString());
		assertFalse("so it is not changed and can't be saved", ((HeaderView) n.findViewById(R.id.header)).getRightButton().isEnabled());
		// delete_text empties the field, the counter falls to "0/20" and the button disables
		// itself since nothing is left to delete.
		n.findViewById(R.id.delete_text).performClick();
		assertEquals("0/20", text(n, R.id.edittext_length));
		assertFalse(n.findViewById(R.id.delete_text).isEnabled());
		((HeaderView) n.findViewById(R.id.header)).getRightButton().performClick();
		// Saving an empty name removes the name from bob's copy, and the settings fall back to the
		// members' names kept above.
		waitFor("the members' names again", () -> nameSeenByBob() == null);
		waitFor("the default name", () -> members.equals(text(s, R.id.group_name)));
	}

	/** The timer from the settings: on (2 h), then off; Save only once something changed. */
	@Test
	public void timerFromSettings() {
		final ShareSettingActivity s = openSettings();
		s.findViewById(R.id.edit_timebomb).performClick();
		ShareSettingTimebombActivity t = next(s, ShareSettingTimebombActivity.class);
		final View save = ((HeaderView) t.findViewById(R.id.header)).getRightButton();
		// Nothing changed yet: Save is off, the explanation shows the timer-off text and the hour
		// picker is hidden.
		assertFalse(save.isEnabled());
		assertEquals(t.getString(R.string.sh_set_tm), text(t, R.id.bottom_explain_text));
		assertFalse(t.findViewById(R.id.timebome_main_contents).isShown());
		// Switching the timer on shows the picker preset to "02" hours, swaps the explanation and
		// enables Save.
		t.findViewById(R.id.timebomb_forever_switch).performClick();
		assertTrue(t.findViewById(R.id.timebome_main_contents).isShown());
		assertEquals(t.getString(R.string.tb_end_msg), text(t, R.id.bottom_explain_text));
		assertEquals("02", text(t, R.id.timebomb_hour_value));
		assertTrue(save.isEnabled());
		save.performClick();
		// A final copy for the lambda, since t is reassigned below.
		final ShareSettingTimebombActivity on = t;
		waitFor("saved", on::isFinishing);
		// Bob's copy must carry the new remainTime before the settings are expected to read "on".
		assertTrue(groupSeenBy(bob.authKey).get("remainTime").getAsLong() > 7100000L);
		waitFor("on", () -> "on".equals(text(s, R.id.onoff_text)));

		s.findViewById(R.id.edit_timebomb).performClick();
		t = next(s, ShareSettingTimebombActivity.class);
		// Switching back off and saving leaves bob's copy with expiry -1 and the settings reading
		// "off".
		t.findViewById(R.id.timebomb_forever_switch).performClick();
		((HeaderView) t.findViewById(R.id.header)).getRightButton().performClick();
		final ShareSettingTimebombActivity off = t;
		waitFor("saved", off::isFinishing);
		assertEquals(-1, groupSeenBy(bob.authKey).get("expiry").getAsLong());
		waitFor("off", () -> "off".equals(text(s, R.id.onoff_text)));
	}

	/** A photo from the album is uploaded, set on the group and shown from the server; then it is removed. */
	@Test
	public void groupPhotoUploadedShownAndRemoved() throws Exception {
		final ShareSettingActivity s = openSettings();
		// Storage is granted first so the camera button goes straight to its chooser; without the
		// grant it asks for permission, as photoNeedsStoragePermission shows.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		s.findViewById(R.id.camera_button).performClick();
		// Entry 1 of the chooser must start an activity for a result with request code 300, read
		// just below.
		assertEquals(2, pickItem(1));
		final ShadowActivity.IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(300, pick.requestCode);
		// A 64x64 red JPEG is written to the cache dir and returned as the picked photo;
		// receiveResult matches pick.intent to its request code and calls the activity's result
		// handling.
		final Bitmap bm = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.RED);
		final File file = new File(s.getCacheDir(), "picked.jpg");
		try (FileOutputStream o = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Upload and group update reach bob's copy asynchronously, so imageUrl is awaited before
		// it is read.
		waitFor("the photo on the group", () -> groupSeenBy(bob.authKey).has("imageUrl"));
		final String url = groupSeenBy(bob.authKey).get("imageUrl").getAsString();
		// The URL must start with the configured image host and be downloadable from there with a
		// non-empty body.
		assertTrue(url.startsWith(Helper.getProperty("obs_akamai_url")));
		final HttpRequest get = HttpRequest.get(url);
		assertEquals(200, get.code());
		assertTrue(get.bytes().length > 0);
		// Waits until the app's image loader has a cached file for the URL, then checks the model
		// holds the same URL.
		waitFor("the photo loaded from the server", () -> Brown.getInstance().getImageLoader().hasCacheFile(URI.create(url)));
		assertEquals(url, Helper.MODEL.getCurrentGroup().getImageUrl());

		// Entry 2 of the same chooser removes the photo: the server's copy drops imageUrl and the
		// model's URL becomes null.
		s.findViewById(R.id.camera_button).performClick();
		assertEquals(3, pickItem(2));
		waitFor("the photo removed", () -> !groupSeenBy(bob.authKey).has("imageUrl"));
		waitFor("the model without it", () -> Helper.MODEL.getCurrentGroup().getImageUrl() == null);
	}

	/** Denying the storage permission opens no chooser. */
	@Test
	public void photoNeedsStoragePermission() {
		final ShareSettingActivity s = openSettings();
		// With no grant, the click asks for storage permissions, the second being
		// WRITE_EXTERNAL_STORAGE.
		s.findViewById(R.id.camera_button).performClick();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(s).getLastRequestedPermission().requestedPermissions[1]);
		// The denial goes straight to the handler with the activity's request code and two denied
		// results; no chooser dialog may appear afterwards.
		s.onRequestPermissionsResult(ShareSettingActivity.REQUEST_STORAGE_PERMISSION_BY_CAMERA, new String[0], new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		settle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
