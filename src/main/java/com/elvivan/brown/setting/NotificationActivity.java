/*
 * Shows the notification settings screen, where one master switch and six per-event switches each
 * map to a boolean preference kept through the Brown singleton. setView binds the toggles, loads
 * each saved state (defaulting to on) and then calls updateView. addEvent then attaches a click
 * handler to each toggle that logs the choice and writes the new state back at once. updateView
 * shows or hides the noti_on_container view according to the master switch. setView must run
 * before addEvent, because the handlers dereference the toggle fields it assigns.
 */
package com.elvivan.brown.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.elvivan.brown.Brown;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.util.Helper;
import com.linecorp.inhouse.linewru.R;

/**
 * 環境設定のNotification画面
 */
public class NotificationActivity extends BaseActivity {

    /**
     * Shared Brown instance used for every preference read in setView and every write in the click
     * handlers.
     */
    private Brown BROWN = Brown.getInstance();

    // 環境設定の通知設定画面の表示関連

    private ToggleButton fToggle;

    /**
     * Each per-event toggle below has its own preference key. Only the master fToggle affects
     * layout, through updateView.
     */
    private ToggleButton fMemberJoinToggle;

    private ToggleButton fTimeChangeToggle;

    private ToggleButton fTime30MinToggle;

    private ToggleButton fTimeCloseToggle;

    private ToggleButton fPlaceAddToggle;

    private ToggleButton fPlaceEditToggle;

    /**
     * 初期処理
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 基本処理
        super.onCreate(savedInstanceState);

        // Viewの設定
        setContentView(R.layout.notification_activity);

        // トグル表示処理
        setView();

        // イベント登録
        addEvent();

    }

    @Override
    protected void onStart() {
        super.onStart();

        Helper.gaScreen(R.string.ga_scr_set_notification);
    }

    /**
     * トグルの表示処理を行う
     *
     */
    private void setView() {
        // we need to load all the info state from preference.
        fToggle = (ToggleButton) findViewById(R.id.notification_toggle);
        fMemberJoinToggle = (ToggleButton) findViewById(R.id.member_join_toggle);
        fTimeChangeToggle = (ToggleButton) findViewById(R.id.timechange_toggle);
        fTime30MinToggle = (ToggleButton) findViewById(R.id.time_30min_ago_toggle);
        fTimeCloseToggle = (ToggleButton) findViewById(R.id.timeclose_toggle);
        fPlaceAddToggle = (ToggleButton) findViewById(R.id.place_add_toggle);
        fPlaceEditToggle = (ToggleButton) findViewById(R.id.place_edit_toggle);

        // Every key defaults to true, so on a fresh install all notifications show as on until the
        // user turns one off.
        fToggle.setChecked(BROWN.getPreference("notification",
                true));
        fMemberJoinToggle.setChecked(BROWN.getPreference(
                "member_join_noti", true));
        fTimeChangeToggle.setChecked(BROWN.getPreference(
                "time_change_noti", true));
        // The key string used here must stay identical to the one written in the matching click
        // handler, or the saved state would not be read back.
        fTime30MinToggle.setChecked(BROWN.getPreference(
                "grouo_close_noti_before_thirty", true));
        fTimeCloseToggle.setChecked(BROWN.getPreference(
                "group_close_noti", true));
        fPlaceAddToggle.setChecked(BROWN.getPreference(
                "place_add_noti", true));
        fPlaceEditToggle.setChecked(BROWN.getPreference(
                "place_edit_noti", true));

        // Applies the master switch's loaded value straight away, so a saved "off" hides
        // noti_on_container on first display.
        updateView();
    }

    /**
     * 表示の更新
     */
    protected void updateView() {
        // Looked up on each call rather than cached in a field. updateView is reached from setView
        // and from the master toggle's click handler.
        View container = findViewById(R.id.noti_on_container);
        // on/offの時で別の処理
        if (fToggle.isChecked()) {
            // 通知を受け取る場合
            container.setVisibility(View.VISIBLE);
        } else {
            // 通知を受け取らない
            container.setVisibility(View.GONE);
        }
    }

    /**
     * 各種キックボタンの処理
     *
     */
    @Override
    protected void addEvent() {
        // 基本処理
        super.addEvent();
        // オンオフボタンの処理
        fToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ToggleButton flips its checked state before the click listener runs, so
                // isChecked() here is the value the user has just chosen.
                if (fToggle.isChecked()) {
                    Helper.gaClick(R.string.ga_cat_settingNotification,
                            R.string.ga_lbl_allOn);
                } else {
                    Helper.gaClick(R.string.ga_cat_settingNotification,
                            R.string.ga_lbl_allOff);
                }

                // Saved before updateView, so the stored value and the visible container agree.
                // The sub-toggles keep their own keys, so turning the master off and on again
                // leaves them as they were.
                BROWN.setPreference("notification", fToggle.isChecked());
                updateView();
            }
        });

        fMemberJoinToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fMemberJoinToggle.isChecked()) {
                    Helper.gaClick(R.string.ga_cat_settingNotification,
                            R.string.ga_lbl_memberJoinOn);
                } else {
                    Helper.gaClick(R.string.ga_cat_settingNotification,
                            R.string.ga_lbl_memberJoinOff);
                }
                // Each per-event handler has the same shape: log the on or off label, then store
                // the new state under the key read in setView. No view refresh is needed, since
                // only the master toggle changes visibility.
                BROWN.setPreference("member_join_noti", fMemberJoinToggle
                        .isChecked());
            }
        });

        fTimeChangeToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fTimeChangeToggle.isChecked()) {
                    Helper.gaClick(R.string.ga_cat_settingNotification, R.string.ga_lbl_timerEditOn);
                } else {
                    Helper.gaClick(R.string.ga_cat_settingNotification, R.string.ga_lbl_timerEditOff);
                }
                BROWN.setPreference("time_change_noti", fTimeChangeToggle
                        .isChecked());
            }
        });

        fTime30MinToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fTime30MinToggle.isChecked()) {
                    Helper.gaClick(R.string.ga_cat_settingNotification, R.string.ga_lbl_timerBefore30On);
                } else {
                    Helper.gaClick(R.string.ga_cat_settingNotification, R.string.ga_lbl_timerBefore30Off);
                }
                BROWN.setPreference("grouo_close_noti_before_thirty", fTime30MinToggle
                        .isChecked());
            }
        });

        fTimeCloseToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fTimeCloseToggle.isChecked()) {
                    Helper.gaClick(R.string.ga_cat_settingNotification, R.string.ga_lbl_timerExpireOn);
                } else {
                    Helper.gaClick(R.string.ga_cat_settingNotification, R.string.ga_lbl_timerExpireOff);
                }
                BROWN.setPreference("group_close_noti", fTimeCloseToggle
                        .isChecked());
            }
        });

        fPlaceAddToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fPlaceAddToggle.isChecked()) {
                    Helper.gaClick(R.string.ga_cat_settingNotification, R.string.ga_lbl_placeAddOn);
                } else {
                    Helper.gaClick(R.string.ga_cat_settingNotification, R.string.ga_lbl_placeAddOff);
                }
                BROWN.setPreference("place_add_noti", fPlaceAddToggle
                        .isChecked());
            }
        });

        fPlaceEditToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fPlaceEditToggle.isChecked()) {
                    Helper.gaClick(R.string.ga_cat_settingNotification, R.string.ga_lbl_placeEditOn);
                } else {
                    Helper.gaClick(R.string.ga_cat_settingNotification, R.string.ga_lbl_placeEditOff);
                }
                BROWN.setPreference("place_edit_noti", fPlaceEditToggle
                        .isChecked());
            }
        });

    }

}
