/*
 * Exercises the profile registration screen that follows the first sign-in: choosing a default
 * image or an album photo, the rules that enable Next, the hand-off to InstructionActivity and the
 * main screen, and an account taken over in the middle of registration. Each test starts from
 * newUser, opens RegistrationActivity with an explicit intent, and checks the outcome in two
 * places: the app's model, and the user record that another signed-in user reads from the server
 * through asSeenBy.
 */
package com.elvivan.brown.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvivan.brown.AppTestBase;
import com.elvivan.brown.Brown;
import com.elvivan.brown.invite.InstructionActivity;
import com.elvivan.brown.main.MainActivity;
import com.elvivan.brown.model.User;
import com.elvivan.brown.setting.view.CustomGallery;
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
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationActivityTest extends AppTestBase {
	/** A new user names themself, picks one of the default images, accepts terms and privacy, reads the instruction and lands on the main screen. */
	@Test
	public void registersWithNameAndDefaultImage() throws Exception {
		final User me = newUser();
		final RegistrationActivity reg = open();
		final CustomGallery gallery = reg.findViewById(R.id.myprofile_gallery);
		assertEquals(10, gallery.getCount());
		// getChildAt takes a child index, not an adapter position, so position 1 is converted by
		// subtracting the first visible position; with position 0 shown first, this is child 1.
		final View right = gallery.getChildAt(1 - gallery.getFirstVisiblePosition());
		// Tapping the centre of that child through onSingleTapUp selects it the way a finger tap
		// would; the event's time and meta state are left at 0.
		gallery.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, right.getLeft() + right.getWidth() / 2f, right.getTop() + right.getHeight() / 2f, 0));
		assertEquals(1, gallery.getSelectedItemPosition());
		((EditText) reg.findViewById(R.id.myprofile_name)).setText("Alice Liddell");
		acceptAndFinish(reg);
		final Intent main = waitForMain(reg);
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
		final JsonObject onServer = asSeenBy("bob", me.getUserId());
		assertEquals("Alice Liddell", onServer.getAsJsonObject("name").get("familyName").getAsString());
		final String image = onServer.get("imageUrl").getAsString();
		// Images are stored as res:/profile_images/ paths, and excluding default.png shows that
		// the chosen image, not the default one, was saved.
		assertTrue(image, image.startsWith("res:/profile_images/") && !image.endsWith("default.png"));
		assertTrue(onServer.get("registered").getAsBoolean());
		assertTrue(Brown.getInstance().getPreference("user.is.registered", false));
		assertEquals("Alice Liddell", Helper.MODEL.getCurrentUser().getName().toString());
		// Building MainActivity from the exact intent that was started checks that the main screen
		// accepts it and stays open for the same user.
		final MainActivity shown = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		settle();
		assertFalse(shown.isFinishing());
		assertEquals(me.getUserId(), Helper.MODEL.getCurrentUser().getUserId());
	}

	/** A photo from the phone's album replaces slot 0; it is uploaded and the user's image is its hosted copy. */
	@Test
	public void albumPhotoIsUploadedAndUsed() throws Exception {
		final User me = newUser();
		final RegistrationActivity reg = open();
		reg.findViewById(R.id.myprofile_camera).performClick();
		settle();
		final MaterialDialog chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
		final ListView items = chooser.getListView();
		// Clicks item 1 of the chooser list, the album entry, by giving performItemClick a view
		// freshly built by the adapter.
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		final ShadowActivity.IntentForResult pick = shadowOf(reg).getNextStartedActivityForResult();
		// The album is opened for result with request code 300 inside an ACTION_CHOOSER intent;
		// the result below is replayed against that same intent.
		assertEquals(300, pick.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(reg).getNextStartedActivity().getAction());
		// A real 64 by 48 red PNG in the cache directory gives the app a file URI it can open and
		// upload.
		final File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		final Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream o = new FileOutputStream(photo)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		shadowOf(reg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// fCapturedImage is visible to this package and becomes non-null once the picked photo has
		// been taken in.
		waitFor("the photo in slot 0", () -> reg.fCapturedImage != null);
		assertEquals(0, ((CustomGallery) reg.findViewById(R.id.myprofile_gallery)).getSelectedItemPosition());
		acceptAndFinish(reg);
		waitForMain(reg);
		final String url = asSeenBy("bob", me.getUserId()).get("imageUrl").getAsString();
		// The uploaded copy must start with the base URL configured under that property, and
		// fetching it must return 200 with a non-empty body.
		assertTrue(url, url.startsWith(Helper.getProperty("obs_akamai_url")));
		final HttpRequest image = HttpRequest.get(url);
		assertEquals(200, image.code());
		assertTrue(image.bytes().length > 0);
	}

	/** Next stays disabled until both boxes are ticked and the name is more than spaces; back signs the user out locally. */
	@Test
	public void nextNeedsBothBoxesAndAName() {
		newUser();
		final RegistrationActivity reg = open();
		final View next = reg.findViewById(R.id.myprofile_btn_registration);
		final EditText name = reg.findViewById(R.id.myprofile_name);
		assertEquals("alice", name.getText().toString());
		// Next starts disabled even though the name field is already filled with alice from the
		// account.
		assertFalse(next.isEnabled());
		reg.findViewById(R.id.myprofile_term_checkbox).performClick();
		assertFalse(next.isEnabled());
		reg.findViewById(R.id.myprofile_privacy_checkbox).performClick();
		assertTrue(next.isEnabled());
		// A name made only of spaces counts as empty for Next, while the clear button still shows
		// because the field holds text.
		name.setText("   ");
		assertFalse(next.isEnabled());
		assertEquals(View.VISIBLE, reg.findViewById(R.id.delete_myprofile_name).getVisibility());
		reg.findViewById(R.id.delete_myprofile_name).performClick();
		assertEquals("", name.getText().toString());
		assertEquals(View.GONE, reg.findViewById(R.id.delete_myprofile_name).getVisibility());
		name.setText("Al");
		assertTrue(next.isEnabled());
		reg.findViewById(R.id.myprofile_term_checkbox).performClick();
		assertFalse(next.isEnabled());
		// Back from registration signs the user out in the app, so no current user remains.
		reg.onBackPressed();
		assertNull(Helper.MODEL.getCurrentUser());
	}

	/** Another device took the account over, so the session key is rejected at Done and the user is signed out to the login screen. */
	@Test
	public void rejectedSessionKeySignsOutToLogin() {
		newUser();
		final RegistrationActivity reg = open();
		// A Peer signing in as alice after the screen is open takes the account over, so the key
		// this device holds is rejected once Done is pressed.
		new Peer("alice");
		acceptAndFinish(reg);
		waitFor("the logout", () -> Helper.MODEL.getCurrentUser() == null);
		final Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
		assertNull(Brown.getInstance().getAuthKey());
		// The registration activity starts nothing; the login screen comes from the application
		// context instead.
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	/** A signed-in user the server knows but who has not registered on this device. */
	private static User newUser() {
		final User me = signedIn("alice");
		// Clearing user.is.registered makes the app treat alice as not yet registered on this
		// device.
		Brown.getInstance().setPreference("user.is.registered", false);
		return me;
	}

	private static RegistrationActivity open() {
		// An explicit intent with the application as its context and no extras.
		return Robolectric.buildActivity(RegistrationActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class)).setup().get();
	}

	/** Ticks terms and privacy, presses Next and Done on the instruction page. */
	private static void acceptAndFinish(final RegistrationActivity reg) {
		reg.findViewById(R.id.myprofile_term_checkbox).performClick();
		reg.findViewById(R.id.myprofile_privacy_checkbox).performClick();
		reg.findViewById(R.id.myprofile_btn_registration).performClick();
		// The intent is peeked rather than taken, so it is still queued for next and can
		// afterwards be handed to receiveResult.
		final ShadowActivity.IntentForResult started = shadowOf(reg).peekNextStartedActivityForResult();
		final InstructionActivity instruction = next(reg, InstructionActivity.class);
		instruction.findViewById(R.id.confirm_button).performClick();
		// Done must finish InstructionActivity; its own result code and result intent are then
		// replayed into the registration screen, as the system would deliver them.
		assertTrue(instruction.isFinishing());
		shadowOf(reg).receiveResult(started.intent, shadowOf(instruction).getResultCode(), shadowOf(instruction).getResultIntent());
	}

	private static Intent waitForMain(final RegistrationActivity reg) {
		waitFor("main", () -> shadowOf(reg).peekNextStartedActivity() != null);
		final Intent main = shadowOf(reg).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return main;
	}

	/** The user as another signed-in user reads it from the server. */
	private static JsonObject asSeenBy(final String other, final String userId) {
		// A fresh Peer under another name calls getUsers for that one id and takes the first
		// element of the returned array.
		return new Peer(other).call("getUsers", Collections.singletonMap("targetUserIds", userId), null).getAsJsonArray().get(0).getAsJsonObject();
	}
}
