/*
 * Sets up the world for the place tests. groupWithMembers signs the app in, creates a group over
 * HTTP, and has the app's user issue an invite key for each peer so that bob and carol can join.
 * It then syncs, makes the group current and waits for the group's places to load. Places are
 * added as bob with serverPlace, and place() also reloads the app's list and waits until the model
 * holds the new place. open() and returnResult() move intents and results between Robolectric
 * activities, and locate() sets the last known GPS fix.
 */
package com.elvivan.brown.place;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;

import com.elvivan.brown.AppTestBase;
import com.elvivan.brown.Brown;
import com.elvivan.brown.model.Place;
import com.elvivan.brown.util.Helper;
import com.google.gson.JsonElement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A group of alice (the app's user) with bob and carol, made current, and places added over HTTP. */
public abstract class PlaceTestBase extends AppTestBase {
	/**
	 * Set by groupWithMembers and used by every helper below.
	 */
	protected long groupId;
	/**
	 * The peer that adds every place, so the tests can check place pushes sent to the others.
	 */
	protected Peer bob;

	protected void groupWithMembers() {
		signedIn("alice");
		groupId = api("createGroup", Collections.<String, Object>emptyMap(), "{\"name\":\"Family\"}").getAsJsonObject().get("groupId").getAsLong();
		bob = join(new Peer("bob"));
		join(new Peer("carol"));
		Brown.getInstance().sync();
		// The group must reach the model before it can be made current.
		waitFor("the group", () -> Helper.MODEL.getGroups() != null && Helper.MODEL.getGroup(groupId) != null);
		Helper.MODEL.setCurrentGroupId(groupId);
		// The places load after the group is made current; the tests rely on the list being
		// non-null.
		waitFor("the places", () -> Helper.MODEL.getCurrentPlaces() != null);
	}

	private Peer join(final Peer p) {
		// A fresh key for each peer, requested by the app's user for this group.
		final String key = api("generateInviteKey", Collections.singletonMap("groupId", groupId), null).getAsJsonObject().get("inviteKey").getAsString();
		p.call("joinGroup", Collections.singletonMap("inviteKey", key), null);
		return p;
	}

	/** Adds a place as bob and waits until the app's model has it. */
	protected Place place(final String name, final double lat, final double lng, final double radius) {
		final long id = serverPlace(name, lat, lng, radius);
		// The server already has the place, but the model sees it only after this reload.
		Brown.getInstance().updateCurrentPlaces(groupId);
		waitFor("place " + name, () -> Helper.MODEL.getPlace(id) != null);
		return Helper.MODEL.getPlace(id);
	}

	/** Adds a place as bob on the server only; returns its id. */
	protected long serverPlace(final String name, final double lat, final double lng, final double radius) {
		final Place p = new Place();
		p.setGroupId(groupId);
		p.setName(name);
		p.setLatitude(lat);
		p.setLongitude(lng);
		p.setRadius(radius);
		// The place is sent as the JSON body, and the server's answer carries the new id.
		return bob.call("createPlace", new HashMap<String, Object>(), Helper.GSON.toJson(p)).getAsJsonObject().get("placeId").getAsLong();
	}

	/** Calls /api/NAME.json as the app's user. */
	protected static JsonElement api(final String name, final Map<String, ?> params, final String body) {
		return call(Brown.getInstance().getAuthKey(), name, params, body);
	}

	/** Hands the result the finished activity set back to the one that started it for a result. */
	protected static void returnResult(final Activity from, final Activity to) {
		// Delivers the finished activity's result code and data together with its intent.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Like next(), but the extras go through a Parcel as on a device, so a Place extra arrives as a copy. */
	protected static <T extends Activity> T open(final Activity from, final Class<T> expected) {
		final Intent i = shadowOf(from).getNextStartedActivity();
		// Fails with a clear mismatch when nothing, or another screen, was started, before any
		// parcel work.
		assertEquals(expected.getName(), i == null ? null : i.getComponent().getClassName());
		final Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		// Rewinds so that reading starts at the beginning of what was just written.
		p.setDataPosition(0);
		final Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return Robolectric.buildActivity(expected, copy).setup().get();
	}

	/** Gives the device a GPS fix there. */
	protected static void locate(final double lat, final double lng) {
		final Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		// Sets the last known fix instead of simulating an update, so a screen that asks for it at
		// start will see it.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}
}
