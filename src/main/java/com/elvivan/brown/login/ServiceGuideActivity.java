/*
 * Runs a three-page swipeable guide in which a row of indicator views follows the selected page.
 * The launching intent's "showStartButton" extra decides whether a start button container appears,
 * and it appears on the last page only. Tapping that button returns result code 1 and finishes the
 * activity. The window is made fullscreen on every resume and is forced out of fullscreen when the
 * activity is destroyed.
 */
package com.elvivan.brown.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

public class ServiceGuideActivity extends Activity {
    private ViewPager fViewPager;
    private View fStartButtonContainer;
    private View fVPIContainer;
    private boolean fShowButton;
    private View[] fVPIs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_guide_activity);
        // The default is true, so a caller must pass false explicitly to keep the start button
        // hidden on every page.
        fShowButton = getIntent().getBooleanExtra("showStartButton", true);
        fStartButtonContainer = findViewById(R.id.startButtonContainer);
        fVPIContainer = findViewById(R.id.vpi);
        // The pager opens on page 0, so the button starts hidden and onPageSelected reveals it
        // once page 2 is reached.
        fStartButtonContainer.setVisibility(View.GONE);
        fVPIContainer.setVisibility(View.VISIBLE);
        // The order must match the pager positions, because onPageSelected indexes this array by
        // position; it therefore needs as many entries as getCount returns.
        fVPIs = new View[] { findViewById(R.id.page1), findViewById(R.id.page2), findViewById(R.id.page3) };
        // The pager does not report its initial page through onPageSelected, so the first
        // indicator is selected by hand here.
        fVPIs[0].setSelected(true);
        fViewPager = (ViewPager) findViewById(R.id.pager);
        fViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager treat every item as changed after
                // notifyDataSetChanged, so it re-instantiates all pages instead of keeping them.
                return POSITION_NONE;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each item object is the page view itself, as returned by instantiateItem, so an
                // identity check is enough.
                return view == object;
            }

            @Override
            public int getCount() {
                // This is fixed at three, which matches the fVPIs array and the three switch cases
                // below.
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The tag is the boxed Integer position, so a page already attached for this
                // position is reused rather than inflated and added a second time.
                View page = container.findViewWithTag(position);
                if (page == null) {
                    page = View.inflate(ServiceGuideActivity.this, R.layout.service_guide_page, null);
                    page.setTag(position);
                    container.addView(page);
                }
                TextView title = (TextView) page.findViewById(R.id.guideTitle);
                TextView message = (TextView) page.findViewById(R.id.guideMessage);
                ImageView image = (ImageView) page.findViewById(R.id.image);

                switch (position) {
                case 0:
                    title.setText(getString(R.string.info_fir_tit));
                    message.setText(getString(R.string.info_fir_desc));
                    image.setImageResource(R.drawable.wru_intro_img_01);
                    // Only the first page's image alignment depends on a boolean resource, which
                    // can vary by resource qualifier. Passing 0 as the anchor removes the
                    // ALIGN_PARENT_LEFT rule, because a reused page may still carry it.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
                    boolean isAlignLeft =
                            (ServiceGuideActivity.this.getResources().getBoolean(R.bool.service_guide_image_alignParentLeft));
                    if (isAlignLeft) {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    } else {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    }
                    break;
                case 1:
                    title.setText(getString(R.string.info_sec_tit));
                    message.setText(getString(R.string.info_sec_desc));
                    image.setImageResource(R.drawable.wru_intro_img_02);
                    break;
                case 2:
                    title.setText(getString(R.string.info_thi_tit));
                    message.setText(getString(R.string.info_thi_desc2));
                    image.setImageResource(R.drawable.wru_intro_img_03);
                    break;
                }
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The object is the page view that instantiateItem returned, so it can be removed
                // directly.
                container.removeView((View) object);
            }
        });

        fViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // This logs the same category and label for every selection, whatever the
                // position.
                Helper.gaSelect(R.string.ga_cat_serviceGuide, R.string.ga_lbl_guide);
                // All indicators are cleared first, so exactly one is left selected afterwards.
                for (View v : fVPIs) {
                    v.setSelected(false);
                }
                fVPIs[position].setSelected(true);
                // When fShowButton is false, the container keeps the GONE state set in onCreate on
                // every page.
                if (fShowButton) {
                    if (position == 2) {
                        fStartButtonContainer.setVisibility(View.VISIBLE);
                    } else {
                        fStartButtonContainer.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        if (fShowButton) {
            fStartButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The caller that started this activity for a result receives result code 1.
                    setResult(1);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Helper.gaScreen(R.string.ga_scr_serviceGuide);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fullscreen is set again on each resume, not just once at creation.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onDestroy() {
        // This runs before super.onDestroy, while the window still exists.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        super.onDestroy();
    }
}
