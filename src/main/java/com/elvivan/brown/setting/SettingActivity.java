/*
 * Shows the top settings screen: a list of rows that each log a click and open a sub-screen, the
 * notice board or the help page. On every resume it refreshes the summary texts (unit,
 * notification, auto lock), the app version and two "new" badges from preferences held by the
 * Brown singleton. Each badge compares a value last seen on this screen with the latest known
 * value. The screen then stores the latest values as seen, so a badge appears on only one visit
 * after a change.
 */
package com.elvivan.brown.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvivan.brown.Brown;
import com.elvivan.brown.common.BaseActivity;
import com.elvivan.brown.util.Helper;
import com.elvivan.brown.util.LanHelper;
import com.linecorp.inhouse.linewru.R;

import jp.naver.common.android.notice.LineNotice;
import jp.naver.common.android.notice.LineNoticeConfig;

/**
 * Settingの最初の画面
 */
public class SettingActivity extends BaseActivity {
	/**
	 * Shared Brown instance used for the preference reads and writes in updateView and for the
	 * version strings.
	 */
	private Brown BROWN = Brown.getInstance();

    /** Moving To Profile Edit */
    private View fProfile;

    /** Moving To Notification Setting */
    private View fNotification;

    /** Moving To Unit Setting */
    private View fUnit;

    /** Moving To AutoLock Setting */
    private View fLock;

    /** Moving To Notice */
    private View fNotice;

    /** Moving To Help */
    private View fHelp;

    /** Moving To App Info */
    private View fAppinfo;

    /** Moving To Deletion Setting */
    private View fDelete;

    /* We have three options for the setting :: metric, notification, autolock */

    /** Unit Retriever */
    private TextView fUnitTextView;

    /** Notification Retriever */
    private TextView fNotificationTextView;

    /** AutoLock Retriever */
    private TextView fLockTextView;

    /** AppVersion Retriever */
    private TextView fAppInfoVersionTextView;

    /**
     * Every row and text view is bound before addEvent, which attaches listeners to these fields.
     * The summary texts stay unfilled until onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 基本処理
        super.onCreate(savedInstanceState);

        // Viewのセット
        setContentView(R.layout.setting_activity);

        // リンク処理
        fProfile = findViewById(R.id.setting_profile);
        fNotification = findViewById(R.id.setting_notification);
        fUnit = findViewById(R.id.setting_units);
        fLock = findViewById(R.id.setting_lock);
        fNotice = findViewById(R.id.setting_notice);
        fHelp = findViewById(R.id.setting_help);
        fAppinfo = findViewById(R.id.setting_appinfo);
        fDelete = findViewById(R.id.setting_delete);
        fNotificationTextView = (TextView) findViewById(R.id.setting_notification_text);
        fUnitTextView = (TextView) findViewById(R.id.setting_unit_text);
        fLockTextView = (TextView) findViewById(R.id.setting_lock_text);
        fAppInfoVersionTextView = (TextView) findViewById(R.id.setting_appinfo_version);

        // リスナーの登録
        addEvent();

    }

    @Override
    protected void onStart() {
        super.onStart();

        Helper.gaScreen(R.string.ga_scr_set);
    }

    /**
     * Refreshing here, rather than in onCreate, means changes made on the sub-screens (units,
     * notifications, auto lock) show as soon as the user comes back.
     */
    @Override
    protected void onResume() {
        // 基本処理
        super.onResume();

        // 初期処理
        updateView();
    }

    /**
     * 設定画面の表示の更新（選択部分の最新化）
     *
     * @category Private関数
     */
    private void updateView() {

        // 単位の処理

        if (BROWN.getPreference("unit_km", true)) {
            // unit_km defaults to true, so "km" is shown until the user picks miles.
            fUnitTextView.setText("km");
        } else {
            fUnitTextView.setText("mile");
        }

        if (BROWN.getPreference("notification", true)) {
            fNotificationTextView.setText("on");
        } else {
            fNotificationTextView.setText("off");
        }

        // Unlike the other two summaries, autoLock defaults to false, so it reads "off" until it
        // is enabled.
        if (BROWN.getPreference("autoLock", false)) {
            fLockTextView.setText("on");
        } else {
            fLockTextView.setText("off");
        }

        //Newマーク付与の更新処理
        View noticeBadge = findViewById(R.id.setting_new_badge);
        // Both counts default to 0, and a latest count of 0 never shows the badge.
        int checkedNoticeCount = BROWN.getPreference("setting_checked_notice_count", 0);
        int latestNoticeCount = BROWN.getPreference("new_notice_arrival_count", 0);
        // Example: with checked 3 and latest 5 the badge shows. Because updateView then stores 5
        // as checked, the next resume hides it unless the count changes again.
        if (latestNoticeCount > 0 && checkedNoticeCount != latestNoticeCount){
            noticeBadge.setVisibility(View.VISIBLE);
        }else {
            noticeBadge.setVisibility(View.GONE);
        }

        //App version更新
        View appVersionBadge = findViewById(R.id.setting_app_version_new_badge);
        // "0.0.1" serves as the seen version before this screen has ever stored one.
        String checkedAppVersion = BROWN.getPreference("setting_checked_version", "0.0.1");
        String latestVersion = BROWN.getLatestVersion();
        // The badge shows only when Helper.needToAppUpdate returns true for the seen and latest
        // versions.
        if (Helper.needToAppUpdate(checkedAppVersion, latestVersion)) {
            appVersionBadge.setVisibility(View.VISIBLE);
        }else{
            appVersionBadge.setVisibility(View.GONE);
        }
        // Shows the running app's version (getVersion), not the latest one used for the badge.
        fAppInfoVersionTextView.setText(BROWN.getVersion());

        //確認済みのお知らせ数、バージョンを保存する処理
        BROWN.setPreference("setting_checked_notice_count",
                BROWN.getPreference("new_notice_arrival_count", 0));
        // These writes run after both badge checks. Moving them earlier would make each check
        // compare a value with itself, so neither badge would ever show.
        BROWN.setPreference("setting_checked_version",
                BROWN.getLatestVersion());
    }

    /* (非 Javadoc)
     * @see com.elvivan.brown.common.BaseActivity#addEvent()
     */
    @Override
    protected void addEvent() {
        // 基本処理
        super.addEvent();

        // キックリスナーの登録
        //プロフィール画面へのリンク
        fProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GA記録部分
                Helper.gaClick(R.string.ga_cat_setting,
                        R.string.ga_lbl_myProfile);

                Intent intent = new Intent(SettingActivity.this,
                        MyProfileActivity.class);
                startActivity(intent);

            }
        });

        //通知設定へのリンク
        fNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GA記録部分
                Helper.gaClick(R.string.ga_cat_setting,
                        R.string.ga_lbl_notification);

                Intent intent = new Intent(SettingActivity.this,
                        NotificationActivity.class);
                startActivity(intent);

            }
        });

        //単位設定へのリンク
        fUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GA記録部分
                Helper.gaClick(R.string.ga_cat_setting,
                        R.string.ga_lbl_units);

                Intent intent = new Intent(SettingActivity.this,
                        UnitActivity.class);
                startActivity(intent);
            }
        });

        //スクリーンロック設定へのリンク
        fLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GA記録部分
                Helper.gaClick(R.string.ga_cat_setting,
                        R.string.ga_lbl_preventAutoLock);

                Intent intent = new Intent(SettingActivity.this,
                        AutoLockActivity.class);
                startActivity(intent);
            }
        });

        //お知らせ部分へのリンク
        fNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GA記録部分
                Helper.gaClick(R.string.ga_cat_setting,
                        R.string.ga_lbl_notice);
                // The app id is checked for both null and empty. The notice library is initialised
                // through LanHelper only when neither check passes, so that showBoard has a
                // configured id.
                try {
                    // AppIdが未設定なら初期化
                    if (LineNoticeConfig.getAppId() == null
                            || LineNoticeConfig.getAppId()
                            .isEmpty()) {
                        LanHelper.initLan(SettingActivity.this);
                    }

                    // お知らせボードを表示
                    LineNotice.showBoard("notice");
                } catch (Throwable e) {
                    throw e;
                }

            }
        });

        //ヘルプを読むに遷移
        fHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GA記録部分
                Helper.gaClick(R.string.ga_cat_setting,
                        R.string.ga_lbl_help);

                // Opens the help page in the in-app web view. Its URL comes from the
                // "lan_help_url" property, and the title from the menu_help string.
                startWebView(Helper
                        .getProperty("lan_help_url"),
                        getString(R.string.menu_help));
            }
        });

        //アプリ内の情報を表示する画面へのリンク
        fAppinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GA記録部分
                Helper.gaClick(R.string.ga_cat_setting,
                        R.string.ga_lbl_appInfo);

                Intent intent = new Intent(SettingActivity.this,
                        AppInfoActivity.class);
                startActivity(intent);
            }
        });

        //退会設定へのリンク
        fDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GA記録部分
                Helper.gaClick(R.string.ga_cat_setting,
                        R.string.ga_lbl_deleteAccount);

                Intent intent = new Intent(SettingActivity.this,
                        DeleteAccountActivity.class);
                startActivity(intent);
            }
        });
    }

}
