/*
 * Checks the three-page service guide: each page's title, which page dot is selected, and the
 * Start button, which shows only on the last page and finishes the guide with result 1. A second
 * case opens the guide with showStartButton set to false and confirms that Start stays hidden even
 * on the last page and that the guide does not finish.
 */
package com.elvivan.brown.login;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvivan.brown.AppTestBase;
import com.linecorp.inhouse.linewru.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceGuideActivityTest extends AppTestBase {
	/** Three pages with their own texts and dots; Start shows on the last page only and returns 1. */
	@Test
	public void threePagesThenStart() {
		final ServiceGuideActivity guide = Robolectric.buildActivity(ServiceGuideActivity.class).setup().get();
		final ViewPager pager = guide.findViewById(R.id.pager);
		final View start = guide.findViewById(R.id.startButtonContainer);
		final int[] titles = { R.string.info_fir_tit, R.string.info_sec_tit, R.string.info_thi_tit };
		final int[] dots = { R.id.page1, R.id.page2, R.id.page3 };
		for (int page = 0; page < 3; page++) {
			pager.setCurrentItem(page);
			// Changing the page posts work to the main looper, so the looper is idled before the
			// page views and dots are read.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// Each page view is tagged with its index, so page 0 is found by tag 0.
			final TextView title = pager.findViewWithTag(page).findViewById(R.id.guideTitle);
			assertEquals(guide.getString(titles[page]), title.getText().toString());
			for (int d = 0; d < 3; d++) {
				// Only the current page's dot is selected; on page 1, for example, only page2 is.
				assertEquals(d == page, guide.findViewById(dots[d]).isSelected());
			}
			assertEquals(page == 2 ? View.VISIBLE : View.GONE, start.getVisibility());
		}
		start.performClick();
		assertTrue(guide.isFinishing());
		assertEquals(1, shadowOf(guide).getResultCode());
	}

	/** Opened with showStartButton=false the pages have no Start button, even on the last page. */
	@Test
	public void withoutStartButton() {
		final Intent i = new Intent(RuntimeEnvironment.getApplication(), ServiceGuideActivity.class).putExtra("showStartButton", false);
		final ServiceGuideActivity guide = Robolectric.buildActivity(ServiceGuideActivity.class, i).setup().get();
		((ViewPager) guide.findViewById(R.id.pager)).setCurrentItem(2);
		// The jump to the last page runs without idling, and Start stays gone either way.
		assertEquals(View.GONE, guide.findViewById(R.id.startButtonContainer).getVisibility());
		assertFalse(guide.isFinishing());
	}
}
