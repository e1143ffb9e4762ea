// Stands in for the LINE notice SDK's LanguageUtil: language and country codes of a locale.
package jp.naver.common.android.notice.util;

import java.util.Locale;

public class LanguageUtil {

	public static String getLanguageCode(final Locale locale) {
		return locale.getLanguage();
	}

	public static String getCountryCode(final Locale locale) {
		return locale.getCountry();
	}
}
