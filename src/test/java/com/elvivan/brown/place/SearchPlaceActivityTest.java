/*
 * Drives the place search screen under Robolectric. The first test goes from the new-place map
 * through typed suggestions and the place details reply, back to the map and then to the name
 * screen. The second test opens the search screen directly with empty text and a centre point,
 * then checks text search, the empty state and the returned result. Both tests need a group with
 * members before any activity starts. Both advance the main looper by hand so that delayed work
 * queued after typing actually runs.
 */
package com.elvivan.brown.place;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivan.brown.util.PlaceResult;
import com.linecorp.inhouse.linewru.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchPlaceActivityTest extends PlaceTestBase {
	/** Typing suggests places, picking one fetches its details; the map moves there and its name becomes the place name. */
	@Test
	public void autocompleteAndDetailsNameTheNewPlace() {
		groupWithMembers();
		final NewPlaceActivity map = Robolectric.buildActivity(NewPlaceActivity.class).setup().get();
		// The map counts as ready once either button has a click listener, because which one gets
		// wired first can differ, so the wait accepts both.
		waitFor("the map", () -> map.findViewById(R.id.meterButton_container).hasOnClickListeners() || map.findViewById(R.id.next_button).hasOnClickListeners());
		map.findViewById(R.id.searchButton).performClick();
		final SearchPlaceActivity search = next(map, SearchPlaceActivity.class);
		((EditText) search.findViewById(R.id.searchText)).setText("tokyo s");
		// Idling 150 ms lets delayed work queued by the text change run, so the suggestion request
		// goes out; without this wait no rows would appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		final ListView results = search.findViewById(R.id.search_place_listview);
		// The list has the Google logo footer.
		waitFor("suggestions", () -> results.getAdapter() != null && results.getAdapter().getCount() == 3);
		View pick = null;
		// Three rows are two suggestions plus the footer, so only indices 0 and 1 are scanned. The
		// title match does not depend on suggestion order. If no row matches, pick stays null and
		// the click throws, which fails the test.
		for (int k = 0; k < 2; k++) {
			final View cell = results.getAdapter().getView(k, null, results);
			if (((TextView) cell.findViewById(R.id.title)).getText().toString().equals("Tokyo Skytree")) {
				pick = cell;
			}
		}
		pick.performClick();
		// Finishing is the sign that the details reply came back and the search screen has set its
		// result.
		waitFor("the details", search::isFinishing);
		returnResult(search, map);
		settle();
		// The picked place's name is written into the map's search field.
		assertEquals("Tokyo Skytree", ((TextView) map.findViewById(R.id.searchText)).getText().toString());
		map.findViewById(R.id.next_button).performClick();
		final PlaceNameSettingActivity name = open(map, PlaceNameSettingActivity.class);
		assertEquals("Tokyo Skytree", ((EditText) name.findViewById(R.id.place_name_edittext)).getText().toString());
		// The place handed to the name screen carries the details' coordinates; a tolerance of
		// 1e-5 degrees is roughly one metre.
		final com.elvivan.brown.model.Place p = (com.elvivan.brown.model.Place) name.getIntent().getSerializableExtra("place");
		assertEquals(35.71006, p.getLatitude(), 1e-5);
		assertEquals(139.81070, p.getLongitude(), 1e-5);
	}

	/** The search button lists the matches nearest first, over the autocomplete still pending, and returns the picked one; a nonsense query shows "no result"; "&" is part of a query. */
	@Test
	public void textSearchAndNoResult() {
		groupWithMembers();
		// Empty starting text; the centre of 37.5, 127.0 is the point that "nearest first" is
		// measured from.
		final Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchPlaceActivity.class).putExtra("placeSearchText", "").putExtra("placeSearchLat", 37.5).putExtra("placeSearchLng", 127.0);
		final SearchPlaceActivity search = Robolectric.buildActivity(SearchPlaceActivity.class, i).setup().get();
		settle();
		final EditText text = search.findViewById(R.id.searchText);
		// A query that matches nothing must show the no-result view.
		text.setText("qqzzx");
		search.findViewById(R.id.searchButton).performClick();
		waitFor("no result", () -> search.findViewById(R.id.no_result_text).getVisibility() == View.VISIBLE);
		final ListView results = search.findViewById(R.id.search_place_listview);
		text.setText("AT&T");
		search.findViewById(R.id.searchButton).performClick();
		// A count of 2 is one match plus the footer, so "AT&T" was sent as one query and not cut
		// at the "&".
		waitFor("the one match for the whole text", () -> results.getAdapter().getCount() == 2);
		text.setText("station");
		search.findViewById(R.id.searchButton).performClick();
		// More than 4 rows means at least four matches besides the footer.
		waitFor("results", () -> results.getAdapter().getCount() > 4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		settle();
		// The idle above lets any autocomplete timer started by setText fire. Row 0 must still be
		// a text-search PlaceResult, so the later search won over the pending suggestions.
		assertTrue("the autocomplete typed before the search keeps off the results", results.getAdapter().getItem(0) instanceof PlaceResult);
		assertEquals(View.GONE, search.findViewById(R.id.no_result_text).getVisibility());
		final View first = results.getAdapter().getView(0, null, results);
		// Gangnam Station before Seoul Station shows the sort by distance from 37.5, 127.0.
		assertEquals("Gangnam Station", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals("Seoul Station", ((TextView) results.getAdapter().getView(1, null, results).findViewById(R.id.title)).getText().toString());
		first.performClick();
		// The result code and extras are what the caller reads back; the returned text is the
		// picked title.
		assertEquals(20007, shadowOf(search).getResultCode());
		assertEquals("Gangnam Station", shadowOf(search).getResultIntent().getStringExtra("placeSearchText"));
		assertEquals(37.49794, shadowOf(search).getResultIntent().getDoubleExtra("placeSearchLat", 0), 1e-5);
	}
}
