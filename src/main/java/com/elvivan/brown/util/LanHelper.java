/*
 * Sets up the LINE notice SDK and sends two asynchronous queries through it. initLan calls
 * LineNotice.init, then sets the app ID, a BETA or REAL phase chosen by the app's dev flag, the
 * language and country of the default locale, and a notice board shown in
 * CustomNoticeBoardActivity. The two request methods assume that setup has already run.
 * requestLatestVersion stores the reported app version as a preference. requestNewNotice stores
 * the count of new notices and also passes it to the caller's listener.
 */
package com.elvivan.brown.util;

import android.content.Context;

import com.elvivan.brown.Brown;
import com.elvivan.brown.setting.CustomNoticeBoardActivity;

import java.util.HashMap;
import java.util.Locale;

import jp.naver.common.android.notice.LineNotice;
import jp.naver.common.android.notice.LineNoticeCallback;
import jp.naver.common.android.notice.LineNoticeConfig;
import jp.naver.common.android.notice.appinfo.dto.AppInfoData;
import jp.naver.common.android.notice.board.model.BoardInfo;
import jp.naver.common.android.notice.board.model.BoardNewCount;
import jp.naver.common.android.notice.model.LineNoticeDomain;
import jp.naver.common.android.notice.model.LineNoticePhase;
import jp.naver.common.android.notice.model.NoticeCallbackResult;
import jp.naver.common.android.notice.res.NoticeLanguage;
import jp.naver.common.android.notice.util.LanguageUtil;

public class LanHelper {

    private static String LAN_APP_ID = "YOUR_LAN_APP_ID";

    public static void initLan(Context context) {

        LineNoticeConfig.setDebug(false);
        LineNotice.init(context);

        // The locale is read only once here, so language and country reflect the locale at init
        // time until initLan runs again.
        Locale locale = Locale.getDefault();

        // App ID 설정
        LineNoticeConfig.setAppId(LAN_APP_ID);
        if (Brown.getInstance().isDevVersion()) {
            LineNoticeConfig.setPhase(LineNoticePhase.BETA);
        } else {
            LineNoticeConfig.setPhase(LineNoticePhase.REAL);
        }
        LineNoticeConfig.setDomain(LineNoticeDomain.LINE3RD);

        // 언어 및 국가 설정
        LineNoticeConfig.setLanguage(LanguageUtil.getLanguageCode(locale));
        LineNoticeConfig.setCountry(LanguageUtil.getCountryCode(locale));

        // 기본 언어 설정
        LineNoticeConfig.setDefaultLanguage("en");

        LineNoticeConfig.setMarketCode("googleplay");

        LineNoticeConfig.setIsNewly(false);
        LineNoticeConfig.setExtras(new HashMap<String, String>());
        LineNoticeConfig.setNotificationOrientation(-1);

        BoardInfo boardInfo = new BoardInfo();
        // The board shows the same "notice" category whose new-item count requestNewNotice asks
        // for.
        boardInfo.category = "notice";
        // The header title is looked up while initLan runs, after the language is set above.
        boardInfo.headerTitle = NoticeLanguage.getString("board_title_notice");
        boardInfo.listSize = 10;

        LineNoticeConfig.setBoardActivity(CustomNoticeBoardActivity.class);
        LineNoticeConfig.setBoardInfo(boardInfo);
    }

    public static void requestLatestVersion() {
        LineNotice.getAppInfo(new LineNoticeCallback<AppInfoData>() {

            @Override
            public void onResult(boolean aResult, NoticeCallbackResult<AppInfoData> aResultData) {

                if (aResult) {
                    // Only a successful result writes the preference; readers must use this exact
                    // key string.
                    Brown.getInstance().setPreference("latest_versioln", aResultData.getData().version);
                }
            }
        });
    }

    public static void requestNewNotice(final AsyncListener<Integer> listener) {
        LineNotice.getBoardNewCount("notice", new LineNoticeCallback<BoardNewCount>() {

            @Override
            public void onResult(boolean aResult, NoticeCallbackResult<BoardNewCount> aResultData) {

                if (aResult) {
                    BoardNewCount newCountData = aResultData.getData();
                    Helper.BROWN.setPreference("new_notice_arrival_count", newCountData.getNewCount());
                    // On failure the listener is never called, so callers must not wait on it for
                    // an error.
                    listener.onResult(newCountData.getNewCount());
                }
            }
        });
    }
}
