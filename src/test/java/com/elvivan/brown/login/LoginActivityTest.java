/*
 * Drives the login screen in Robolectric against the test server held by the base class. It covers
 * the notices and the service guide on first launch, LINE and Facebook sign-in leading to
 * registration, automatic sign-in on later launches, and taking over an account that is in use on
 * another device. Each test builds LoginActivity with setup(), which runs the whole start-up at
 * once, and watches it through its shadow: it reads the next started activity and replays results
 * with receiveResult. Preferences, the current user and the server's records carry over between
 * launches inside one test, and the later-launch cases rely on that.
 */
package com.elvivan.brown.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvivan.brown.AppTestBase;
import com.elvivan.brown.Brown;
import com.elvivan.brown.invite.InstructionActivity;
import com.elvivan.brown.main.MainActivity;
import com.elvivan.brown.model.AccountProvider;
import com.elvivan.brown.receiver.PushReceiver;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {
	/** First launch shows the pending notices one by one, then the guide; then a push id, the login buttons, and LINE sign-in leads a new user to registration. */
	@Test
	public void firstLaunchGuideThenLineSignInLeadsToRegistration() {
		// Two notices are queued on the server before launch, so the first launch has to get
		// through both of them before it goes on to the guide.
		server.addNotice("system", "Maintenance", "Tonight 2-3 am");
		server.addNotice("system", "New version", "Places got alarms");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		for (final String title : new String[] { "Maintenance", "New version" }) {
			// The loop matches titles in the order they were added, so the notices must come one
			// at a time and in that order; a dialog only counts once it is showing with the
			// expected title.
			waitFor("the notice " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
			// No screen may start while a notice is open, because the guide waits until every
			// notice has been dismissed.
			assertNull(shadowOf(login).peekNextStartedActivity());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		waitFor("the service guide", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(ServiceGuideActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// Sends result code 1 back for the guide, the same code ServiceGuideActivityTest expects
		// from Start. The request intent is built again here because getNextStartedActivity
		// already took it off the queue on the line above.
		shadowOf(login).receiveResult(new Intent(login, ServiceGuideActivity.class), 1, null);
		waitFor("the login buttons", () -> login.findViewById(R.id.buttonContainer).getVisibility() == View.VISIBLE);
		// A push id has to exist by the time the buttons show; the take-over tests later see the
		// server address its multiDeviceLogin push to this id.
		assertNotNull(Brown.getInstance().getPushId());
		login.findViewById(R.id.line_button).performClick();
		waitFor("registration", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(RegistrationActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The LINE account in these tests is named alice, and the server stores it under the Line
		// provider with the external id line_alice.
		assertEquals("alice", Helper.MODEL.getCurrentUser().getName().toString());
		assertNotNull(server.findUserId("Line", "line_alice"));
	}

	/** Backing out of the guide closes the app; the guide comes again on the next launch. */
	@Test
	public void backFromTheGuideClosesTheApp() {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor("the service guide", () -> shadowOf(login).peekNextStartedActivity() != null);
		// RESULT_CANCELED stands for backing out of the guide. The login screen finishes and
		// leaves readServiceGuides false, so the guide comes back on the next launch.
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(login.isFinishing());
		assertFalse(Brown.getInstance().getPreference("readServiceGuides", false));
	}

	/** Once registered, the next launch signs in again by itself and opens the main screen without the buttons. */
	@Test
	public void registeredUserIsSignedInAgainOnLaunch() {
		// Registration goes through the real screens (both checkboxes, Next, then
		// InstructionActivity's result), so the app stores its registered state in its own way.
		final RegistrationActivity reg = next(signIn(R.id.line_button), RegistrationActivity.class);
		reg.findViewById(R.id.myprofile_term_checkbox).performClick();
		reg.findViewById(R.id.myprofile_privacy_checkbox).performClick();
		reg.findViewById(R.id.myprofile_btn_registration).performClick();
		next(reg, InstructionActivity.class);
		// Result code 1 with a non-null intent is what makes RegistrationActivity go on to the
		// main screen.
		shadowOf(reg).receiveResult(new Intent(reg, InstructionActivity.class), 1, new Intent());
		waitFor("main", () -> shadowOf(reg).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

		// A second LoginActivity built on the same process state stands for the next launch; the
		// stored session and the registration state let it skip the buttons.
		final LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor("main", () -> shadowOf(again).peekNextStartedActivity() != null);
		final Intent main = shadowOf(again).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// NEW_TASK together with CLEAR_TASK removes the login screen from the task, so back from
		// the main screen does not return to it.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
		assertEquals(View.GONE, again.findViewById(R.id.buttonContainer).getVisibility());
		assertTrue(Helper.MODEL.getCurrentUser().isRegistered());
	}

	/** A stored user whose registration was not finished on this device is sent to registration again. */
	@Test
	public void storedUserWithoutLocalRegistrationGoesToRegistration() {
		// Signing in alone stops at the start of registration, which leaves a stored user whose
		// registration was never finished on this device.
		signIn(R.id.line_button);
		final LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor("registration", () -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(RegistrationActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/** Facebook sign-in creates the Facebook account on the server and leads a new user to registration; the next launch signs in by itself. */
	@Test
	public void facebookSignInLeadsToRegistration() {
		next(signIn(R.id.facebook_button), RegistrationActivity.class);
		assertEquals(AccountProvider.Facebook, Helper.MODEL.getCurrentUser().getAccountProvider());
		assertEquals("alice", Helper.MODEL.getCurrentUser().getName().toString());
		// The server keeps one account per provider, looked up by provider name and external id,
		// so this Facebook account is separate from the LINE one.
		assertNotNull(server.findUserId("Facebook", "fb_alice"));
		final LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor("registration", () -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(RegistrationActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/** The account is in use on another device; confirming takes it over (force), and the other device gets the logout push. */
	@Test
	public void secondDeviceTakesTheAccountOver() {
		// A Peer signed in as alice beforehand stands for the same account on another device;
		// pushes meant for that account are queued under its userId.
		final Peer other = new Peer("alice");
		final LoginActivity login = launch();
		login.findViewById(R.id.line_button).performClick();
		// The take-over question has to be asked before any screen starts.
		final MaterialDialog dialog = waitForDialog(login.getString(R.string.msg_new_device));
		assertNull(shadowOf(login).peekNextStartedActivity());
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		waitFor("registration", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(RegistrationActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		final List<String[]> pushes = server.takePushes(other.userId);
		// Only the last queued push is checked. Element 0 holds the event and element 2 holds the
		// push id of the device being signed out.
		assertEquals("multiDeviceLogin", pushes.get(pushes.size() - 1)[0]);
		assertEquals("push-alice", pushes.get(pushes.size() - 1)[2]);
	}

	/** Cancelling the take-over signs out of LINE and leaves the buttons for another try. */
	@Test
	public void cancellingTheTakeOverKeepsTheLoginScreen() {
		new Peer("alice");
		final LoginActivity login = launch();
		login.findViewById(R.id.line_button).performClick();
		// NEGATIVE declines the take-over.
		waitForDialog(login.getString(R.string.msg_new_device)).getActionButton(DialogAction.NEGATIVE).performClick();
		settle();
		assertNull(shadowOf(login).peekNextStartedActivity());
		// Declining signs out of LINE, so no access token is left and the LINE button stays
		// enabled.
		assertNull(Brown.getInstance().getAccessToken());
		assertTrue(login.findViewById(R.id.line_button).isEnabled());
	}

	/** The first device gets the multiDeviceLogin push and is signed out to the login screen. */
	@Test
	public void firstDeviceIsSignedOutByThePush() {
		signIn(R.id.line_button);
		final String pushId = Brown.getInstance().getPushId();
		// The Peer that signs in after this device is what makes the server queue the push for
		// this device.
		final Peer other = new Peer("alice");
		final String[] push = server.takePushes(other.userId).get(0);
		assertEquals("multiDeviceLogin", push[0]);
		assertEquals(pushId, push[2]);
		// Builds the intent a GCM message would carry, with event and payload extras taken from
		// the queued push, and hands it straight to PushReceiver.onReceive.
		final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("event", push[0]).putExtra("payload", push[1]);
		new PushReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
		waitFor("the logout", () -> Helper.MODEL.getCurrentUser() == null);
		// The login screen is started from the application context, so it is read from the
		// application's shadow rather than from an activity's shadow.
		final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_prev_device), toastText());
		assertNull(Brown.getInstance().getAuthKey());
	}

	/** Launches the app with the guide already read and waits for the login buttons; the host device gets an id as a phone has. */
	private LoginActivity launch() {
		// The id is written before the activity is built, because setup() runs the whole start-up
		// in one call.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "this-phone");
		// With the guide marked as read, the launch goes straight to the buttons instead of
		// starting ServiceGuideActivity.
		Brown.getInstance().setPreference("readServiceGuides", true);
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor("the login buttons", () -> login.findViewById(R.id.buttonContainer).getVisibility() == View.VISIBLE);
		return login;
	}

	/** Signs in with the given button of a fresh launch and waits until the next screen is started. */
	private LoginActivity signIn(final int button) {
		final LoginActivity login = launch();
		login.findViewById(button).performClick();
		// Returns the login activity itself, not the next screen; callers read the started intent
		// from it, for example by passing it to next.
		waitFor("the next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		return login;
	}
}
