// Stands in for the LINE notice SDK's LineNoticeConfig: the app id, listener and board settings the notice replacement uses.
package jp.naver.common.android.notice;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import jp.naver.common.android.notice.board.NoticeBoardActivity;
import jp.naver.common.android.notice.board.model.BoardInfo;
import jp.naver.common.android.notice.model.LineNoticeDomain;
import jp.naver.common.android.notice.model.LineNoticePhase;

public class LineNoticeConfig {
	private static String sAppId;
	private static boolean sDebug;
	private static AbstractLineNoticeListener sListener;
	private static Class<? extends Activity> sBoardActivity = NoticeBoardActivity.class;
	private static BoardInfo sBoardInfo = new BoardInfo();
	// Kept as given; the replacement server has one phase, domain and market and answers in one language.
	private static final Map<String, Object> SETTINGS = new HashMap<String, Object>();

	public static void setAppId(final String appId) {
		sAppId = appId;
	}

	public static String getAppId() {
		return sAppId;
	}

	public static void setDebug(final boolean debug) {
		sDebug = debug;
	}

	static boolean isDebug() {
		return sDebug;
	}

	public static void setListener(final AbstractLineNoticeListener listener) {
		sListener = listener;
	}

	static AbstractLineNoticeListener getListener() {
		return sListener;
	}

	public static void setBoardActivity(final Class<? extends Activity> boardActivity) {
		sBoardActivity = boardActivity;
	}

	static Class<? extends Activity> getBoardActivity() {
		return sBoardActivity;
	}

	public static void setBoardInfo(final BoardInfo boardInfo) {
		sBoardInfo = boardInfo;
	}

	static BoardInfo getBoardInfo() {
		return sBoardInfo;
	}

	public static void setPhase(final LineNoticePhase phase) {
		SETTINGS.put("phase", phase);
	}

	public static void setDomain(final LineNoticeDomain domain) {
		SETTINGS.put("domain", domain);
	}

	public static void setLanguage(final String language) {
		SETTINGS.put("language", language);
	}

	public static void setCountry(final String country) {
		SETTINGS.put("country", country);
	}

	public static void setDefaultLanguage(final String language) {
		SETTINGS.put("defaultLanguage", language);
	}

	public static void setMarketCode(final String marketCode) {
		SETTINGS.put("marketCode", marketCode);
	}

	public static void setIsNewly(final boolean newly) {
		SETTINGS.put("newly", newly);
	}

	public static void setExtras(final Map<String, String> extras) {
		SETTINGS.put("extras", extras);
	}

	public static void setNotificationOrientation(final int orientation) {
		SETTINGS.put("notificationOrientation", orientation);
	}
}
