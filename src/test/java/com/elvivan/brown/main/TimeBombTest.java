/*
 * Robolectric tests for the group timer dialog on the map screen: the badge, the hour controls,
 * the confirmation alert and the result toasts. openMain builds a group with bob and waits for the
 * timer badge. openTimer taps that badge and returns the newest dialog. hoursSeenByBob reads
 * remainTime from bob's view of the group, so each change made through alice's dialog is also
 * checked on the server side. Results are detected by toast text, because saving is asynchronous.
 */
package com.elvivan.brown.main;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.elvivan.brown.common.TimeBomb;
import com.elvivan.brown.member.GroupTestBase;
import com.elvivan.brown.util.Helper;
import com.google.gson.JsonObject;
import com.linecorp.inhouse.linewru.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both fields are set by openMain, so every test must call it before using them.
 */
public class TimeBombTest extends GroupTestBase {
	private MainActivity main;
	private Peer bob;

	private void openMain() {
		bob = group("bob").get("bob");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for both a current group and a visible badge before settling, so clicks on the
		// badge land on a ready screen.
		waitFor("the timer badge", () -> Helper.MODEL.getCurrentGroup() != null && main.findViewById(R.id.timebomb_area).isShown());
		settle();
	}

	private Dialog openTimer() {
		main.findViewById(R.id.timebomb_area).performClick();
		settle();
		// The newest dialog is the one the tap opened; the isShowing check fails if the tap opened
		// nothing.
		final Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private static String text(final Dialog d, final int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private String badge() {
		return ((TextView) main.findViewById(R.id.timebomb_text)).getText().toString();
	}

	/** The remaining time that bob's sync shows, in whole hours (rounded up). */
	private long hoursSeenByBob() {
		final long remain = groupSeenBy(bob.authKey).get("remainTime").getAsLong();
		// Rounds up. For example, with remain equal to 2 * ONE_HOUR minus a few units, adding
		// ONE_HOUR - 1 and dividing still gives 2. A remain of -1 means no timer and is returned
		// unchanged.
		return remain == -1 ? -1 : (remain + TimeBomb.ONE_HOUR - 1) / TimeBomb.ONE_HOUR;
	}

	private int image(final Dialog d, final int id) {
		// Compares the resource the drawable came from, which shows whether the greyed-out "off"
		// icon is in use.
		return shadowOf(((ImageView) d.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Set a timer (2 h by default), extend it, shorten it and turn it off; bob sees each change. */
	@Test
	public void setExtendShortenAndTurnOff() {
		openMain();
		assertEquals(main.getString(R.string.com_always), badge());
		Dialog d = openTimer();
		// Save starts disabled. Turning off the forever switch shows the default of 02 hours.
		assertFalse(d.findViewById(R.id.timebomb_save).isEnabled());
		d.findViewById(R.id.timebomb_forever_switch).performClick();
		assertEquals("02", text(d, R.id.timebomb_hour_value));
		d.findViewById(R.id.timebomb_save).performClick();
		waitFor("the timer on", () -> main.getString(R.string.tm_msg_on).equals(toastText()));
		assertFalse(d.isShowing());
		assertEquals(2, hoursSeenByBob());
		// Each push is an array whose first element is checked against the push name
		// "updateTimeBomb".
		final List<String[]> pushes = server.takePushes(bob.userId);
		assertTrue(pushes.stream().anyMatch(p -> p[0].equals("updateTimeBomb")));
		// A badge reading 01:59: shows the local countdown running down from the 2 hours just set.
		waitFor("the countdown", () -> badge().startsWith("01:59:"));

		d = openTimer();
		assertEquals(main.getString(R.string.tb_last_mod, "alice"), text(d, R.id.timebomb_modifier));
		d.findViewById(R.id.timebomb_up_button).performClick();
		d.findViewById(R.id.timebomb_save).performClick();
		waitFor("the change", () -> main.getString(R.string.tm_msg_ch).equals(toastText()));
		// One up from 2 hours gives 3 on bob's side.
		assertEquals(3, hoursSeenByBob());

		d = openTimer();
		d.findViewById(R.id.timebomb_down_button).performClick();
		// Two downs from 3 hours give 1.
		d.findViewById(R.id.timebomb_down_button).performClick();
		d.findViewById(R.id.timebomb_save).performClick();
		waitFor("shortened", () -> hoursSeenByBob() == 1);
		waitFor("the badge", () -> badge().startsWith("00:59:"));

		d = openTimer();
		d.findViewById(R.id.timebomb_forever_switch).performClick();
		d.findViewById(R.id.timebomb_save).performClick();
		settle();
		// Turning the timer off needs the alert to be confirmed; after that, remainTime is -1 and
		// the badge shows the "always" text again.
		assertEquals(main.getString(R.string.tb_off_msg), alertText());
		tapDialog(DialogAction.POSITIVE);
		waitFor("the timer off", () -> main.getString(R.string.tm_msg_off).equals(toastText()));
		assertEquals(-1, hoursSeenByBob());
		assertEquals(main.getString(R.string.com_always), badge());
	}

	/** The limits: down stops at 1 h, up stops at 24 h (both grey out); a cancelled turn-off keeps the dialog and timer. */
	@Test
	public void upAndDownLimitsAndCancelledTurnOff() {
		openMain();
		final Dialog d = openTimer();
		d.findViewById(R.id.timebomb_forever_switch).performClick();
		d.findViewById(R.id.timebomb_down_button).performClick();
		// From the default 02, two downs show 01, not 00: down stops at 1.
		d.findViewById(R.id.timebomb_down_button).performClick();
		assertEquals("01", text(d, R.id.timebomb_hour_value));
		assertEquals(R.drawable.timebomb_down_off, image(d, R.id.timebomb_down_button));
		// Thirty ups from 1 would pass 24 if unclamped; the value stays at 24.
		for (int i = 0; i < 30; i++) {
			d.findViewById(R.id.timebomb_up_button).performClick();
		}
		assertEquals("24", text(d, R.id.timebomb_hour_value));
		assertEquals(R.drawable.timebomb_up_off, image(d, R.id.timebomb_up_button));
		d.findViewById(R.id.timebomb_save).performClick();
		waitFor("24 hours", () -> main.getString(R.string.tm_msg_on).equals(toastText()));
		assertEquals(24, hoursSeenByBob());

		final Dialog again = openTimer();
		again.findViewById(R.id.timebomb_forever_switch).performClick();
		again.findViewById(R.id.timebomb_save).performClick();
		// Cancelling the alert leaves the timer dialog open and the timer unchanged at 24 hours.
		// Only the dialog's own cancel button closes it.
		tapDialog(DialogAction.NEGATIVE);
		assertTrue(again.isShowing());
		assertEquals(24, hoursSeenByBob());
		again.findViewById(R.id.timebomb_cancel).performClick();
		assertFalse(again.isShowing());
	}

	/** The server refuses a change to a group whose time ran out meanwhile: the "cannot change" toast. */
	@Test
	public void changeRefusedOnceTheTimeRanOut() {
		openMain();
		// Bob sends an update with expiry -1 and remainTime 200, then waits until the server
		// reports expiredOnServer. Alice's dialog then tries a change, and the change-limit toast
		// is expected.
		final JsonObject g = new JsonObject();
		g.addProperty("groupId", groupId);
		g.addProperty("expiry", -1);
		g.addProperty("remainTime", 200);
		call(bob.authKey, "updateGroup", null, g.toString());
		waitFor("the end on the server", () -> groupSeenBy(bob.authKey).get("expiredOnServer").getAsBoolean());
		final Dialog d = openTimer();
		d.findViewById(R.id.timebomb_forever_switch).performClick();
		d.findViewById(R.id.timebomb_save).performClick();
		waitFor("the refusal", () -> main.getString(R.string.tm_msg_chlimit).equals(toastText()));
	}
}
