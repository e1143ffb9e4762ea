/*
 * Lets the user set the current group's remaining-time timer through a TimeBomb controller bound
 * to the layout's timebomb_container. The controller is built in setView and re-initialised on
 * every onResume. It reports switch, plus/minus and time changes back through its listener, and
 * each time change decides whether the header's done button is enabled. Pressing done reads the
 * remaining time from the controller, and updateTime sends a copy of the current group through
 * Task.updateGroup. The screen closes only after the Model holds the result, and stays open with a
 * toast on error.
 */
package com.elvivan.brown.setting;

import android.os.Bundle;
import android.view.View;

import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.common.HeaderView;
import com.elvivan.brown.common.Model;
import com.elvivan.brown.common.TimeBomb;
import com.elvivan.brown.model.Group;
import com.elvivan.brown.util.AsyncListener;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.Task;
import com.linecorp.inhouse.linewru.R;

public class ShareSettingTimebombActivity extends BaseActivity {
    private TimeBomb fTimeBombController;
    /**
     * Shared singleton holding the current group, which is compared against in onChangeTime and
     * replaced after a successful update.
     */
    public static final Model MODEL = Model.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_share_timebomb_activity);
        // setView must come first because addEvent registers a listener on the controller it
        // creates.
        setView();
        addEvent();
    }

    @Override
    protected void onStart() {
       super.onStart();
       Helper.gaScreen(R.string.ga_scr_shset_timer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, not only at creation, so the controller is re-initialised when the
        // user returns to the screen.
        fTimeBombController.init();
    }

    private void setView() {
        fTimeBombController = new TimeBomb(findViewById(R.id.timebomb_container), this);
        // Style and type are set here, before the first init call in onResume.
        fTimeBombController.setStyle(R.array.timebombStyle2);
        fTimeBombController.setType(TimeBomb.SHARE_SETTING_TIMEBOMB);
    }

    @Override
    protected void addEvent() {
        super.addEvent();
        HeaderView header = (HeaderView)findViewById(R.id.header);
        header.getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so the latest value chosen on the controller is the one
                // saved.
                long time = fTimeBombController.getRemainTimeForSave();
                Helper.gaClick(R.string.ga_cat_shareSettingTimer, R.string.ga_lbl_done);
                ShareSettingTimebombActivity.this.updateTime(time);
            }

        });

        fTimeBombController.addEventListener(new TimeBomb.TimeBombControllerListener() {
            @Override
            public void onSwitchClick(boolean isChecked) {
                if (isChecked) {
                    Helper.gaClick(R.string.ga_cat_shareSettingTimer, R.string.ga_lbl_switchOn);
                } else {
                    Helper.gaClick(R.string.ga_cat_shareSettingTimer, R.string.ga_lbl_switchOff);
                }
            }

            @Override
            public void onChangeTime() {
                long remainTime = fTimeBombController.getRemainTimeForSave();
                // Expiry stays INFINITE while the switch is off, and takes the controller's expiry
                // only when it is on.
                long expiry = TimeBomb.INFINITE;
                if (fTimeBombController.isChecked()) {
                    expiry = fTimeBombController.getExpiry();
                }

                // Done is enabled only when both the expiry and the remaining time differ from the
                // current group's; if either matches, it is disabled.
                if (expiry != MODEL.getCurrentGroup().getExpiry() && MODEL.getCurrentGroup().getRemainTime() != remainTime) {
                    ((HeaderView) findViewById(R.id.header)).enableRightTextButton(true);
                } else {
                    ((HeaderView) findViewById(R.id.header)).enableRightTextButton(false);
                }
            }

            @Override
            public void onClickCancel() {

            }

            @Override
            public void onClickDown() {
                Helper.gaClick(R.string.ga_cat_shareSettingTimer, R.string.ga_lbl_minus);
            }

            @Override
            public void onClickUp() {
                Helper.gaClick(R.string.ga_cat_shareSettingTimer, R.string.ga_lbl_plus);
            }

            @Override
            public void onClickSaveTime(long expiry, long time) {

            }

        });
    }

    private void updateTime(final long time) {
        // Logged before the request is sent, so the chosen time is recorded even if the update
        // fails.
        Helper.gaTimerSetting(time);
        Group group = new Group(MODEL.getCurrentGroup());
        group.setRemainTime(time);
        // Expiry is always stored as INFINITE; only the remaining time carries the user's choice.
        group.setExpiry(TimeBomb.INFINITE);
        Task.updateGroup(group, new AsyncListener<Group>() {

            @Override
            public void onResult(Group result) {
                MODEL.updateGroup(result);
                    // Closing only after success keeps the screen open when onError shows its
                    // toast.
                    ShareSettingTimebombActivity.this.finish();
            }

            @Override
            public void onError(Exception e) {
                Helper.toast(e);
            }
        });
    }
}
