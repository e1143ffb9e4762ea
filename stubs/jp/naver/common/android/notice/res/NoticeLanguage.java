// Stands in for the LINE notice SDK's NoticeLanguage: the SDK's own texts (English), by key.
package jp.naver.common.android.notice.res;

import java.util.HashMap;
import java.util.Map;

public class NoticeLanguage {
	private static final Map<String, String> TEXTS = new HashMap<String, String>();

	static {
		TEXTS.put("board_title_notice", "Notice");
		TEXTS.put("board_more", "More");
		TEXTS.put("board_empty", "No notices");
		TEXTS.put("board_error", "Could not load the notices");
	}

	/**
	 * An unknown key gives the key itself.
	 */
	public static String getString(final String key) {
		final String text = TEXTS.get(key);
		return text == null ? key : text;
	}
}
