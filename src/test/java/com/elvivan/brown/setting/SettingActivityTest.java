/*
 * Covers the settings area: the summary screen and its badges, the notification toggles, distance
 * units, the keep-screen-on option, app info with the version check and its pages, account
 * deletion, the profile's name, character and photo, and the notice board. Every test signs in
 * first. The test server seeds board items, popup notices and the latest version. Stored choices
 * are read back through the Brown preferences and by building a fresh screen. Dialogs are reached
 * through the fragment tagged "dialog", and screens opened by a click are read from the shadow's
 * next started activity.
 */
package com.elvivan.brown.setting;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvivan.brown.AppTestBase;
import com.elvivan.brown.Brown;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.login.LoginActivity;
import com.elvivan.brown.main.MainActivity;
import com.elvivan.brown.model.User;
import com.elvivan.brown.setting.view.CustomGallery;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.LanHelper;
import com.github.kevinsawicki.http.HttpRequest;
import com.linecorp.inhouse.linewru.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends AppTestBase {
	/**
	 * One shared instance whose preferences and version fields the screens read and the tests set
	 * or check.
	 */
	private static final Brown BROWN = Brown.getInstance();
	/** The app's own notice checks store the new count themselves; the answer is not needed here. */
	private static final AsyncListener<Integer> IGNORE_COUNT = new AsyncListener<Integer>() {
		@Override
		public void onResult(final Integer count) {
		}

		@Override
		public void onError(final Exception e) {
		}
	};

	static MaterialDialog dialog(final Activity activity) {
		// Settling first lets a dialog fragment shown by a pending transaction attach, so it can
		// be found by its tag.
		settle();
		return (MaterialDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	private static String text(final Activity a, final int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The summaries, the new-notice and new-version badges (seen once), and each row opens its screen. */
	@Test
	public void settingsShowSummariesAndBadgesAndOpenEachScreen() {
		signedIn("alice");
		server.addBoardItem("notice", "Maintenance", "Sunday night");
		// Both requests run in the background; the wait below holds until the stored notice count
		// is 1 and a latest version is known.
		LanHelper.requestNewNotice(IGNORE_COUNT);
		LanHelper.requestLatestVersion();
		waitFor("the notice count and version", () -> BROWN.getPreference("new_notice_arrival_count", 0) == 1 && BROWN.getLatestVersion() != null);
		final ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		final SettingActivity s = c.get();
		// The defaults on first sign-in are km, notifications on and auto-lock prevention off.
		assertEquals("km", text(s, R.id.setting_unit_text));
		assertEquals("on", text(s, R.id.setting_notification_text));
		assertEquals("off", text(s, R.id.setting_lock_text));
		assertEquals("1.0.0", text(s, R.id.setting_appinfo_version));
		assertEquals(View.VISIBLE, s.findViewById(R.id.setting_new_badge).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.setting_app_version_new_badge).getVisibility());
		// Pausing and resuming re-reads the badges, and by then both have been seen once, so they
		// hide.
		c.pause().resume();
		assertEquals(View.GONE, s.findViewById(R.id.setting_new_badge).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.setting_app_version_new_badge).getVisibility());
		// rows and screens pair up by index, so the two arrays must stay in the same order.
		final int[] rows = { R.id.setting_profile, R.id.setting_notification, R.id.setting_units, R.id.setting_lock, R.id.setting_appinfo, R.id.setting_delete, R.id.setting_help };
		final Class<?>[] screens = { MyProfileActivity.class, NotificationActivity.class, UnitActivity.class, AutoLockActivity.class, AppInfoActivity.class, DeleteAccountActivity.class, WebViewActivity.class };
		for (int i = 0; i < rows.length; i++) {
			s.findViewById(rows[i]).performClick();
			// Each read takes the intent off the shadow's queue, so each iteration sees only the
			// screen opened by its own click.
			final Intent next = shadowOf(s).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
	}

	/** The master switch hides the six toggles; every tap is kept and read back by this screen and the settings summary. */
	@Test
	public void notificationTogglesAreKeptAndReadBack() {
		signedIn("alice");
		NotificationActivity n = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		final int[] toggles = { R.id.member_join_toggle, R.id.timechange_toggle, R.id.time_30min_ago_toggle, R.id.timeclose_toggle, R.id.place_add_toggle, R.id.place_edit_toggle };
		// The keys pair up by index with the toggles and keep their stored spelling.
		final String[] keys = { "member_join_noti", "time_change_noti", "grouo_close_noti_before_thirty", "group_close_noti", "place_add_noti", "place_edit_noti" };
		for (final int id : toggles) {
			assertTrue(((ToggleButton) n.findViewById(id)).isChecked());
		}
		n.findViewById(R.id.timechange_toggle).performClick();
		n.findViewById(R.id.place_edit_toggle).performClick();
		// The master switch hides the six toggles but leaves their stored values alone.
		n.findViewById(R.id.notification_toggle).performClick();
		assertEquals(View.GONE, n.findViewById(R.id.noti_on_container).getVisibility());
		// A fresh screen proves the taps were stored and not just held in the old views.
		n = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		assertFalse(((ToggleButton) n.findViewById(R.id.notification_toggle)).isChecked());
		assertEquals(View.GONE, n.findViewById(R.id.noti_on_container).getVisibility());
		for (int i = 0; i < toggles.length; i++) {
			// Indices 1 and 5 are the time-change and place-edit toggles tapped above; all the
			// others stay on.
			final boolean on = i != 1 && i != 5;
			assertEquals(keys[i], on, ((ToggleButton) n.findViewById(toggles[i])).isChecked());
			// A default of true means a missing key would read as on, so a false result here can
			// only come from a stored tap.
			assertEquals(keys[i], on, BROWN.getPreference(keys[i], true));
		}
		assertEquals("off", text(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.setting_notification_text));
		n.findViewById(R.id.notification_toggle).performClick();
		assertEquals(View.VISIBLE, n.findViewById(R.id.noti_on_container).getVisibility());
		// A default of false means a true result can only come from the stored tap.
		assertTrue(BROWN.getPreference("notification", false));
	}

	/** Miles are chosen at once, shown with a check, read back and used for distances. */
	@Test
	public void unitsSwitchToMilesAndBack() {
		signedIn("alice");
		UnitActivity u = Robolectric.buildActivity(UnitActivity.class).setup().get();
		assertEquals(View.VISIBLE, u.findViewById(R.id.unit_km_checked).getVisibility());
		// 2000 m is shown as 2km in the default unit.
		assertEquals("2km", Helper.getFormattedDistance(2000));
		u.findViewById(R.id.unit_mile).performClick();
		assertEquals(View.GONE, u.findViewById(R.id.unit_km_checked).getVisibility());
		u = Robolectric.buildActivity(UnitActivity.class).setup().get();
		assertEquals(View.VISIBLE, u.findViewById(R.id.unit_mile_checked).getVisibility());
		// In miles, 2000 m is about 1.24 mi, shown as "1.2mile"; 500 m is about 1640 ft, shown
		// with a grouping comma.
		assertEquals("1.2mile", Helper.getFormattedDistance(2000));
		assertEquals("1,640ft", Helper.getFormattedDistance(500));
		assertEquals("mile", text(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.setting_unit_text));
		u.findViewById(R.id.unit_km).performClick();
		// Back in km, 999.9 m is shown as "999m", so the fraction is dropped and it does not round
		// up to 1km.
		assertEquals("999m", Helper.getFormattedDistance(999.9));
	}

	/** The toggle keeps the screen on while the map is in front, and turning it off clears that on the next resume. */
	@Test
	public void preventAutoLockKeepsTheMapScreenOn() {
		signedIn("alice");
		final AutoLockActivity a = Robolectric.buildActivity(AutoLockActivity.class).setup().get();
		assertFalse(((ToggleButton) a.findViewById(R.id.toggle)).isChecked());
		a.findViewById(R.id.toggle).performClick();
		assertEquals("on", text(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.id.setting_lock_text));
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Building the map screen after the toggle is on sets the keep-screen-on flag on its
		// window.
		assertTrue(keepsScreenOn(main.get()));
		a.findViewById(R.id.toggle).performClick();
		// The map reads the setting again only on resume, so the pause and resume are needed to
		// see the flag cleared.
		main.pause().resume();
		assertFalse(keepsScreenOn(main.get()));
		// The settings screen itself never carries the flag.
		assertFalse(keepsScreenOn(a));
	}

	private static boolean keepsScreenOn(final Activity a) {
		// True when the window's flag bits include FLAG_KEEP_SCREEN_ON.
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/** This and the latest version, the store link when newer, and the about, terms, privacy and legal pages. */
	@Test
	public void appInfoShowsVersionsAndOpensPages() {
		signedIn("alice");
		// A later latest version makes the arrow appear and turns the version text into a store
		// link.
		server.setLatestVersion("1.10.0");
		LanHelper.requestLatestVersion();
		waitFor("the latest version", () -> "1.10.0".equals(BROWN.getLatestVersion()));
		final AppInfoActivity a = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
		assertEquals("1.0.0", text(a, R.id.appinfo_current_version_text));
		assertEquals("1.10.0", text(a, R.id.appinfo_latest_version_text));
		assertEquals(View.VISIBLE, a.findViewById(R.id.appinfo_latest_arrow).getVisibility());
		a.findViewById(R.id.appinfo_latest_version_text).performClick();
		// The click opens the store page for the app's own package.
		assertEquals("market://details?id=com.linecorp.inhouse.linewru", shadowOf(a).getNextStartedActivity().getDataString());
		a.findViewById(R.id.appinfo_about).performClick();
		final Intent about = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		// The about page opens in a browser through ACTION_VIEW, and the page is fetched to check
		// that the server serves it.
		assertTrue(HttpRequest.get(about.getDataString()).body().contains("<h1>About</h1>"));
		// rows and pages pair up by index; each opens the in-app web view with a lang=en URL built
		// from the API base.
		final int[] rows = { R.id.appinfo_terms, R.id.appinfo_privacy, R.id.appinfo_legal };
		final String[] pages = { "term", "privacy", "legal" };
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(rows[i]).performClick();
			final WebViewActivity w = next(a, WebViewActivity.class);
			assertEquals(API + "/lan/" + pages[i] + ".html?lang=en", w.getIntent().getStringExtra("URL"));
			assertEquals(200, HttpRequest.get(w.getIntent().getStringExtra("URL")).code());
		}
	}

	/** With this version the latest, there is no arrow and no store link. */
	@Test
	public void appInfoUpToDateHasNoStoreLink() {
		signedIn("alice");
		server.setLatestVersion("1.0.0");
		LanHelper.requestLatestVersion();
		waitFor("the latest version", () -> "1.0.0".equals(BROWN.getLatestVersion()));
		final AppInfoActivity a = Robolectric.buildActivity(AppInfoActivity.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.appinfo_latest_arrow).getVisibility());
		a.findViewById(R.id.appinfo_latest_version_text).performClick();
		// When the version is up to date, the click starts nothing, so the shadow has no intent to
		// return.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Confirming deletes the account on the server, clears local data and goes back to login; cancel keeps everything. */
	@Test
	public void deleteAccountAfterConfirmLogsOut() {
		final User me = signedIn("alice");
		final DeleteAccountActivity d = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
		d.findViewById(R.id.delete_account_btn).performClick();
		// Cancelling the confirmation leaves the signed-in user in place.
		dialog(d).getActionButton(DialogAction.NEGATIVE).performClick();
		settle();
		assertNotNull(Helper.MODEL.getCurrentUser());
		d.findViewById(R.id.delete_account_btn).performClick();
		// Confirming deletes the account on the server, then clears the auth key and the
		// registered flag and starts the login screen.
		dialog(d).getActionButton(DialogAction.POSITIVE).performClick();
		waitFor("logout", () -> Helper.MODEL.getCurrentUser() == null);
		assertEquals(LoginActivity.class.getName(), shadowOf(d.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertNull(BROWN.getAuthKey());
		assertFalse(BROWN.getPreference("user.is.registered", false));
		// The server no longer finds the account id.
		assertNull(server.findUserId("Line", "line_alice"));
	}

	/** A new name and a default character are saved on the server and come back through sync; a blank name is refused. */
	@Test
	public void profileNameAndCharacterAreSavedAndBlankNameRefused() {
		signedIn("alice");
		final MyProfileActivity p = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		// The image before saving is kept, so the test can show that choosing a character changed
		// it.
		final String before = Helper.MODEL.getCurrentUser().getImageUrl();
		final EditText name = (EditText) p.findViewById(R.id.myprofile_name);
		assertEquals("alice", name.getText().toString());
		final HeaderView header = (HeaderView) p.findViewById(R.id.header);
		name.setText("   ");
		// A name of only spaces is refused with the input message, and nothing is saved.
		header.getRightButton().performClick();
		assertEquals(p.getString(R.string.com_input_msg), dialog(p).getContentView().getText().toString());
		dialog(p).getActionButton(DialogAction.POSITIVE).performClick();
		// The clear button empties the name field.
		p.findViewById(R.id.delete_myprofile_name).performClick();
		assertEquals("", name.getText().toString());
		// Surrounding spaces are trimmed on save, so the name comes back as "Alice B".
		name.setText(" Alice B ");
		final CustomGallery gallery = (CustomGallery) p.findViewById(R.id.myprofile_gallery);
		// Gallery children are numbered from the first visible position, so this picks the view
		// for adapter position 1.
		final View right = gallery.getChildAt(1 - gallery.getFirstVisiblePosition());
		// A tap at the centre of that view moves the selection to it.
		gallery.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, right.getLeft() + right.getWidth() / 2f, right.getTop() + right.getHeight() / 2f, 0));
		assertEquals(1, gallery.getSelectedItemPosition());
		header.getRightButton().performClick();
		waitFor("the saved profile", () -> p.isFinishing() && "Alice B".equals(Helper.MODEL.getCurrentUser().getName().toString()));
		final String image = Helper.MODEL.getCurrentUser().getImageUrl();
		// The saved image must be one of the default character images and must differ from the one
		// before.
		assertTrue(image, Helper.DEFAULT_PROFILE_IMAGES.containsKey(image) && !image.equals(before));
	}

	/** A photo picked from the album is uploaded and becomes the profile image. */
	@Test
	public void profilePhotoFromAlbumIsUploaded() throws Exception {
		signedIn("alice");
		final MyProfileActivity p = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		p.findViewById(R.id.myprofile_camera).performClick();
		final MaterialDialog choose = dialog(p);
		// List item 1 opens the album picker, which is started for a result.
		choose.getListView().performItemClick(choose.getListView().getChildAt(1), 1, 1);
		final Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		final File photo = new File(p.getCacheDir(), "album.jpg");
		final Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The picker is answered with a file URI to a 300x200 red JPEG written to the cache
		// directory.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The chosen photo becomes available in fCapturedImage only after the result is handled,
		// so saving waits for it.
		waitFor("the picked photo", () -> p.fCapturedImage != null);
		((HeaderView) p.findViewById(R.id.header)).getRightButton().performClick();
		// A successful upload leaves an image URL under the server's image path.
		waitFor("the uploaded profile image", () -> p.isFinishing() && String.valueOf(Helper.MODEL.getCurrentUser().getImageUrl()).startsWith(API + "/obs/image/"));
		final HttpRequest image = HttpRequest.get(Helper.MODEL.getCurrentUser().getImageUrl());
		assertEquals(200, image.code());
		// The uploaded file must decode back into a bitmap.
		assertNotNull(BitmapFactory.decodeStream(image.stream()));
	}

	/** A popup notice shows once over the map; new board notices light the header, drawer and settings badges; the board lists them and, once read, only newer ones count. */
	@Test
	public void noticeBoardListsNoticesAndBadgesClearOnceSeen() {
		signedIn("alice");
		server.addBoardItem("notice", "First notice", "Welcome");
		server.addBoardItem("notice", "Second notice", "Maintenance on Sunday");
		// The popup notice is separate from the two board items; it is shown as an alert dialog
		// over the map.
		server.addNotice("system", "Welcome", "Notices appear here");
		final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = c.get();
		waitFor("the header badge", () -> main.findViewById(R.id.header_new_badge).getVisibility() == View.VISIBLE);
		waitFor("the popup notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Notices appear here", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Resetting the shadow forgets the dismissed dialog, so the null check after the resume
		// sees only new dialogs.
		ShadowAlertDialog.reset();
		c.pause().resume();
		settle();
		// The popup does not come back on resume, because it shows only once.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The two board items count as new.
		assertEquals(2, BROWN.getPreference("new_notice_arrival_count", 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.leftmenu_new_badge).getVisibility());
		main.findViewById(R.id.settings_image).performClick();
		// Opening settings clears the drawer badge, but the badge on the settings screen is still
		// shown.
		assertEquals(View.GONE, main.findViewById(R.id.leftmenu_new_badge).getVisibility());
		final SettingActivity s = next(main, SettingActivity.class);
		assertEquals(View.VISIBLE, s.findViewById(R.id.setting_new_badge).getVisibility());
		s.findViewById(R.id.setting_notice).performClick();
		final CustomNoticeBoardActivity board = next(s, CustomNoticeBoardActivity.class);
		assertEquals(s.getString(R.string.menu_notice), text(board, R.id.header_title));
		waitFor("the notices", () -> shown(board).contains("Second notice"));
		// Newer notices are listed above older ones.
		assertTrue(shown(board), shown(board).indexOf("Second notice") < shown(board).indexOf("First notice"));
		((HeaderView) board.findViewById(R.id.header)).getBackButton().performClick();
		assertTrue(board.isFinishing());
		server.addBoardItem("notice", "Third notice", "New version");
		LanHelper.requestNewNotice(IGNORE_COUNT);
		// Once the board has been read, only the notice added after it counts as new.
		waitFor("one new notice", () -> BROWN.getPreference("new_notice_arrival_count", 0) == 1);
		assertEquals(View.VISIBLE, Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.setting_new_badge).getVisibility());
	}

	private static String shown(final Activity a) {
		final StringBuilder sb = new StringBuilder();
		// Walks the view tree breadth first, starting at the decor view.
		final ArrayDeque<View> views = new ArrayDeque<View>(Collections.singleton(a.getWindow().getDecorView()));
		while (!views.isEmpty()) {
			final View v = views.poll();
			// A TextView's text is collected and its children are not walked; other view groups
			// add their children in order, so sibling rows keep their on-screen order.
			if (v instanceof TextView) {
				sb.append(((TextView) v).getText()).append('\n');
			} else if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					views.add(((ViewGroup) v).getChildAt(i));
				}
			}
		}
		return sb.toString();
	}
}
