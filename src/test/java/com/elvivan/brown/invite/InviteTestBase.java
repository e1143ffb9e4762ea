/*
 * Puts a server-side Peer behind the app's own session, creates groups through peers, fakes
 * installed packages and reaches the dialog on screen. The dialog helpers settle first, so queued
 * work has shown the dialog before it is read.
 */
package com.elvivan.brown.invite;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.afollestad.materialdialogs.DialogAction;
import com.elvivan.brown.AppTestBase;
import com.elvivan.brown.Brown;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.Helper;
import com.google.gson.JsonObject;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/** What the invitation tests share: the app's user with its own HTTP side, installed share apps, dialogs and toasts. */
public abstract class InviteTestBase extends AppTestBase {
	/** Like signedIn, but keeps the app user's HTTP side so a test can look at the server as that user. */
	protected static Peer me(final String name) {
		final Peer p = new Peer(name);
		// The auth key, the registered flag and the current user are set together, so the app acts
		// as this peer without going through sign-in. The user is parsed from the peer's login
		// JSON.
		Brown.getInstance().setAuthKey(p.authKey);
		Brown.getInstance().setPreference("user.is.registered", true);
		Helper.MODEL.setCurrentUser(Helper.GSON.fromJson(p.login, User.class));
		return p;
	}

	/** A new group made by the peer (through the invite-key call, as the app does); returns {inviteKey, shortUrl, group}. */
	protected static JsonObject newGroup(final Peer p) {
		// The response object carries the inviteKey, the shortUrl and the group, which the tests
		// read as they come.
		return p.call("generateInviteKey", Collections.emptyMap(), null).getAsJsonObject();
	}

	protected static void install(final String... packages) {
		for (final String pkg : packages) {
			final PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkg;
			// Each package is registered with an ApplicationInfo naming the same package, so the
			// app's package checks find it installed.
			shadowOf(Brown.getInstance().getApplication().getPackageManager()).installPackage(info);
		}
	}

	/** Presses the positive (true) or negative button of the dialog on screen. */
	protected static void press(final boolean positive) {
		settle();
		dialog().getActionButton(positive ? DialogAction.POSITIVE : DialogAction.NEGATIVE).performClick();
		// Settling again after the click lets what the button started run before the caller checks
		// the outcome.
		settle();
	}

	protected static String dialogText() {
		settle();
		return dialog().getContentView().getText().toString();
	}

}
