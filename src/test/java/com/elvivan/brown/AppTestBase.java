/*
 * Base for the app's Robolectric tests. Before each test it makes sure the local replacement
 * server runs, resets it, and overwrites every instance field of the Model singleton with those of
 * a new Model. After each test it waits until both of Helper's thread pools are idle. Tests drive
 * the app through the main looper with waitFor and settle, and read toasts and dialogs through
 * Robolectric shadows. Peer acts as another user: it logs in over HTTP and calls the API with its
 * own key.
 */
package com.elvivan.brown;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.ProgressDialog;
import com.elvivan.brown.model.AccountProvider;
import com.elvivan.brown.model.Name;
import com.elvivan.brown.model.Platform;
import com.elvivan.brown.model.User;
import com.elvivan.brown.util.Helper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linecorp.inhouse.linewru.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import server.BrownServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the app's tests share: the replacement server, a fresh model per test, waiting, and other users over HTTP. */
@RunWith(BrownTestRunner.class)
public abstract class AppTestBase {
	protected static final String API = "http://127.0.0.1:18771";
	protected BrownServer server;

	@Before
	public void setUpServerAndModel() throws Exception {
		server = BrownServer.ensureStarted();
		// ensureStarted gives null when the port is already taken by another process.
		if (server == null) {
			fail("another process serves port 18771: the tests start their own replacement server");
		}
		server.reset();
		System.setProperty("stub_user", "alice");
		System.setProperty("stub_friends", "bob,carol");
		// Robolectric keeps statics across tests; a new process would start with a new Model.
		final Constructor<Model> c = Model.class.getDeclaredConstructor();
		c.setAccessible(true);
		final Model fresh = c.newInstance();
		// Copying field values into the existing object, rather than replacing it, keeps every
		// reference already held to the singleton valid; static fields are left alone.
		for (final Field f : Model.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				f.set(Model.getInstance(), f.get(fresh));
			}
		}
	}

	/** Lets the background calls of a test end before the next test starts (the main looper outlives a test). */
	@After
	public void drainBackgroundCalls() {
		// Idle means no running worker and an empty queue in both pools; settle then runs the main
		// looper so their posted results are handled.
		waitFor("background calls", () -> idle(Helper.BLOCKING_THREAD_POOL_NEW) && idle(Helper.SINGLE_THREAD_POOL_NEW));
		settle();
	}

	private static boolean idle(final ThreadPoolExecutor pool) {
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	/** Runs the main looper until the condition holds, letting the app's background tasks and the server work. */
	protected static void waitFor(final String what, final BooleanSupplier condition) {
		// Up to 300 rounds with a 20 ms sleep each, about 6 seconds plus looper work, before the
		// test fails.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (final InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Ten rounds of looper idle and a 30 ms sleep, about 0.3 s, for work that has no condition to
	 * wait on.
	 */
	protected static void settle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(30);
			} catch (final InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The text of the app's latest toast (the app's toasts carry their own view). */
	protected static String toastText() {
		final Toast t = ShadowToast.getLatestToast();
		// Requires the toast's view to contain R.id.text.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
	}

	/** Whether one of the app's progress layers is on screen. */
	protected static boolean progressShown() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/** The app's alert, confirm or list dialog shown last and still on screen (progress layers passed over), or null. */
	protected static MaterialDialog dialog() {
		final List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches newest first, so the open MaterialDialog shown last wins.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof MaterialDialog && shown.get(i).isShowing()) {
				return (MaterialDialog) shown.get(i);
			}
		}
		return null;
	}

	/** Waits until one of the app's dialogs has shown the content (others may show over it or close it) and returns it. */
	protected static MaterialDialog waitForDialog(final String content) {
		final MaterialDialog[] found = new MaterialDialog[1];
		waitFor("a dialog saying " + content, () -> {
			// Scans every dialog ever shown, open or closed, and keeps the latest match, so a
			// dialog already dismissed still counts.
			for (final Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof MaterialDialog && content.equals(((MaterialDialog) d).getContentView().getText().toString())) {
					found[0] = (MaterialDialog) d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Starts the activity that the given one started last, as Android would. */
	protected static <T extends Activity> T next(final Activity from, final Class<T> expected) {
		final Intent i = shadowOf(from).getNextStartedActivity();
		// The started intent's component must name the expected class; otherwise the test fails
		// and reports the actual intent.
		if (i == null || !expected.getName().equals(i.getComponent().getClassName())) {
			fail("expected " + expected.getSimpleName() + " to start, got " + i);
		}
		// setup runs the activity's lifecycle until it is resumed and visible.
		return Robolectric.buildActivity(expected, i).setup().get();
	}

	/** Signs the app's user in on the server the way the LINE helper does and keeps it as the current, registered user. */
	protected static User signedIn(final String name) {
		final Peer p = new Peer(name);
		// The server's login answer is parsed as the app's User, so the current user matches what
		// the server stored.
		final User me = Helper.GSON.fromJson(p.login, User.class);
		Brown.getInstance().setAuthKey(p.authKey);
		Brown.getInstance().setPreference("user.is.registered", true);
		Helper.MODEL.setCurrentUser(me);
		return me;
	}

	/** /api/NAME.json as the holder of the key, with the query parameters and an optional JSON body; returns the envelope's message. */
	protected static JsonElement call(final String authKey, final String name, final Map<String, ?> params, final String body) {
		// The true flag URL-encodes the params into the query, and the Auth-Key header identifies
		// the caller.
		final HttpRequest req = HttpRequest.post(API + "/api/" + name + ".json", params, true).header("Auth-Key", authKey);
		if (body != null) {
			req.contentType("application/json", "utf-8").send(body);
		}
		final String text = req.body();
		// Any status other than 200 throws with the body, so the test fails at the call.
		if (req.code() != 200) {
			throw new IllegalStateException(name + ": " + req.code() + " " + text);
		}
		// Responses are an envelope object, and only its message member is returned.
		return JsonParser.parseString(text).getAsJsonObject().get("message");
	}

	/** Another user of the server, driven over HTTP the way the client calls it. */
	protected static final class Peer {
		public final String authKey;
		public final JsonObject login;
		public final String userId;

		public Peer(final String name) {
			final User u = new User();
			u.setDeviceId("device-" + name);
			u.setPushId("push-" + name);
			u.setAccountProvider(AccountProvider.Line);
			u.setAccountId("line_" + name);
			u.setPlatform(Platform.Android);
			u.setName(new Name(name));
			u.setRegistered(true);
			// Logs in with force=true in the query and an Access-Token header, sending the user as
			// the JSON body.
			final HttpRequest req = HttpRequest.post(API + "/auth/login.json?force=true").header("Access-Token", "line-token-" + name).contentType("application/json", "utf-8").send(Helper.GSON.toJson(u));
			login = JsonParser.parseString(req.body()).getAsJsonObject().getAsJsonObject("message");
			// The session key arrives in the Auth-Key response header.
			authKey = req.header("Auth-Key");
			userId = login.get("userId").getAsString();
		}

		/** Calls /api/NAME.json as this user; returns the envelope's message. */
		public JsonElement call(final String name, final Map<String, ?> params, final String body) {
			return AppTestBase.call(authKey, name, params, body);
		}
	}
}
